/*
 * Reclassifies an item against the local library-tagged items plus server hits for the cached
 * series name, and falls back to the cached classification.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.ClassifiedDetails
import de.brasatra.hdsky.data.classifiedPlaybackContext
import de.brasatra.hdsky.data.libraryTaggedItems
import de.brasatra.hdsky.data.versionAttempt
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState

/** Merges remote search results into the library-tagged items before reclassifying the item. */
internal suspend fun refreshClassified(
    controller: EmbyDetailsController,
    activeSession: EmbySession, item: EmbyMediaItem, initial: EmbyUiState,
    cached: ClassifiedDetails,
    ): ClassifiedDetails {
    // orEmpty turns a null outcome into an empty list, so classification still runs on local items
    // alone.
    val remote = versionAttempt { remoteSearch(controller, activeSession, cached) }.orEmpty()
    // A null classification keeps the cached details, so callers always receive a result.
    return controller.api.classifiedPlaybackContext(
        activeSession, item, libraryTaggedItems(initial) + remote
    ) ?: cached
}
