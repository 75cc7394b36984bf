/*
 * Loads one season page through the controller's optional hybrid pager, then publishes its seasons
 * into UI state only while the request is still current.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyCatalog
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.flow.update

internal suspend fun loadSeasonPage(
    controller: EmbyDetailsController,
    owner: EmbySession,
    item: EmbyMediaItem, season: EmbySeason,
    page: Int, request: Long, seasonId: String
) {
    val catalog = controller.hybridPage?.invoke(owner, item, season.indexNumber, page) ?: return
    // Drops late results when a newer request has changed the generation or the active session
    // changed during the fetch.
    if (request != controller.generation || controller.sessionProvider() != owner) return
    // Drops the page if another item is now open in the details view.
    if (controller.state.value.detailItem?.id != item.id) return
    controller.state.update { it.copy(detailSeasons = catalog.seasons, selectedSeasonId = seasonId) }
    controller.remember(owner, item)
}
