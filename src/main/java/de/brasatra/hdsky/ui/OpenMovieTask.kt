/*
 * Opens a movie's details by trying openHybrid, then openClassified, and stopping at the first one
 * that returns true. Otherwise it loads versions, picks a preferred one and enriches it, all on
 * Dispatchers.Default. The result is written to controller.state only while the session, request
 * generation and open detail item still match, and remember runs only after that write.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.groupMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private class OpenMovieTask(
    private val controller: EmbyDetailsController,
    private val activeSession: EmbySession,
    private val item: EmbyMediaItem,
    private val request: Long
) {
    suspend fun run() {
        // A true result means this path handled the item, so no versions are loaded.
        if (controller.openHybrid(activeSession, item, request)) return
        if (controller.openClassified(activeSession, item, request)) return
        val versions = withContext(Dispatchers.Default) {
            MovieVersionsLoader(controller, activeSession, item).run()
        }
        // An empty grouping falls back to the original item, so no versions still shows something.
        val preferred = withContext(Dispatchers.Default) { groupMediaVersions(versions).firstOrNull() ?: item }
        val enriched = withContext(Dispatchers.Default) { controller.metadata?.enrich(preferred) ?: preferred }
        // Discard the result if the session or request changed, or the details were closed meanwhile
        if (controller.sessionProvider() != activeSession || request != controller.generation || controller.state.value.detailItem == null) return
        // The update only changes the loading flag, item and versions, and keeps every other state
        // field.
        controller.state.update {
            it.copy(
                detailLoading = false,
                detailItem = enriched,
                detailVersions = versions
            )
        }
        controller.remember(activeSession, item)
    }
}
