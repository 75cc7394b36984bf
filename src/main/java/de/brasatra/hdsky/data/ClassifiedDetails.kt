/*
 * Groups one series item with its version items and its season list into one value.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason

data class ClassifiedDetails(
    val series: EmbyMediaItem,
    val versions: List<EmbyMediaItem>,
    val seasons: List<EmbySeason>,
)
