/*
 * Holds parsed catalog items and seasons, with local defaulting to false.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason

data class EmbyCatalog(
  val items: List<EmbyMediaItem>,
  val seasons: List<EmbySeason>,
  val local: Boolean = false,
)
