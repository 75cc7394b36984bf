/*
 * Fetches one library's current items by passing the session and library id to the controller's
 * API. Any exception propagates to the caller.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

internal class RefreshedLibraryItemsLoader(
    private val controller: EmbyLibraryController,
    private val session: EmbySession,
    private val library: EmbyLibrary,
) {
    suspend fun load(): List<EmbyMediaItem> =
        controller.api.libraryItems(session, library.id)
}
