/*
 * Picks the seasons that playback of an episode should use: seasons already in the UI state are
 * reused when they contain the episode, otherwise they are fetched from the server by series ID or
 * by a series-name search.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState

internal suspend fun EmbyApi.resolvePlaybackSeasons(
    session: EmbySession,
    item: EmbyMediaItem,
    current: EmbyUiState
): List<EmbySeason> {
    // Detail seasons are reused here only for items with a directory work ID; classified-release
    // items reach the same check below without that condition.
    if (item.directoryWorkID.isNotBlank() && current.detailSeasons.containsEpisode(item)) {
        return current.detailSeasons
    }
    if (current.playbackSeasons.containsEpisode(item)) {
        return current.playbackSeasons
    }
    if (item.seriesId.startsWith("classified-release:")) {
        if (current.detailSeasons.containsEpisode(item)) return current.detailSeasons
        val taggedItems = current.libraryTaggedItems()
        // Seasons come from the classified playback context built from the library's tagged items,
        // or are empty when no context is found.
        return classifiedPlaybackContext(session, item, taggedItems)?.seasons ?: emptyList()
    }
    // A blank series ID falls back to the open detail item's ID, but only when that item is a
    // Series.
    val detailSeriesId = current.detailItem?.takeIf { it.type.equals("Series", ignoreCase = true) }?.id.orEmpty()
    val seriesId = item.seriesId.ifBlank { detailSeriesId }
    if (seriesId.isNotBlank()) return seriesDetails(session, seriesId)
    val name = item.seriesName.trim()
    if (name.isBlank()) return emptyList()
    val results = search(session, name)
    // Prefer a series whose name matches exactly, otherwise take the first series found
    val series = results.firstOrNull {
        it.type.equals("Series", ignoreCase = true) && it.name.equals(name, ignoreCase = true)
    } ?: results.firstOrNull {
        it.type.equals("Series", ignoreCase = true)
    } ?: return emptyList()
    return seriesDetails(session, series.id)
}

private fun List<EmbySeason>.containsEpisode(item: EmbyMediaItem): Boolean =
    any { season -> season.episodes.any { it.id == item.id } }
