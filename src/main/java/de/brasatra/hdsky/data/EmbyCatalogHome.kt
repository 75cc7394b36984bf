/*
 * Holds catalog libraries and sections, plus an optional allowed Id set and a completion flag.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection

data class EmbyCatalogHome(
  val libraries: List<EmbyLibrary>,
  val sections: List<EmbyLibrarySection>,
  val allowed: Set<String>? = null,
  val complete: Boolean = false,
)
