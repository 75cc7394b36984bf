/*
 * Builds the series detail view for a selected item and writes it into the controller's state. The
 * hybrid and classified openers are tried first. Otherwise versions, the detailed item and the
 * seasons are loaded on Dispatchers.Default, and the result is applied only if the session and
 * request generation are still current.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun loadSeriesDetails(
    controller: EmbyDetailsController,
    activeSession: EmbySession,
    selectedItem: EmbyMediaItem,
    request: Long,
    previousSeason: String?
) {
        // A true return means that opener handled the item, so this path stops here.
        if (controller.openHybrid(activeSession, selectedItem, request)) return
        if (controller.openClassified(activeSession, selectedItem, request)) return
        val versions = withContext(Dispatchers.Default) {
            controller.loadVersions(activeSession, selectedItem)
        }
        val rawItem = withContext(Dispatchers.Default) {
            // If no versions are found, the selected item itself is loaded in detail.
            versions.firstOrNull() ?: selectedItem
        }
        val detailedItem = withContext(Dispatchers.Default) {
            controller.loadDetailedItem(rawItem)
        }
        val seasons = withContext(Dispatchers.Default) {
            controller.loadSeasons(activeSession, versions)
        }
        // Results are dropped when the session changed, a newer request raised the generation, or
        // detailItem is null.
        if (activeSession != controller.sessionProvider() || request != controller.generation || controller.state.value.detailItem == null) return
        controller.state.update {
            // Zuvor gewählte Staffel, sonst die Staffel des Fortsetzen-Eintrags, sonst die erste.
            val selected = seasons.firstOrNull { it.id == previousSeason }?.id
                ?: seasons.firstOrNull { season ->
                    season.indexNumber == findDetailResumeEntry(selectedItem, it.recentItems)?.item?.parentIndexNumber
                }?.id
                ?: seasons.firstOrNull()?.id
                ?: ""
            it.copy(detailItem = detailedItem, detailVersions = versions, detailSeasons = seasons, selectedSeasonId = selected, detailLoading = false)
        }
        // This is reached only after the state update ran.
        controller.remember(activeSession, selectedItem)
}
