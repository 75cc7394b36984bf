/*
 * Turns the completed item lists into library sections, passing through sections whose library
 * loaded and replacing each one whose id is in failedIds.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem

internal class EmbyCompletedSectionsBuilder(
    private val visibleLibraries: List<EmbyLibrary>,
    private val completeItems: Map<String, List<EmbyMediaItem>>,
    private val failedIds: Set<String>,
    private val latest: Map<String, EmbyLibrarySection>,
) {
    fun build(): List<EmbyLibrarySection> {
        return buildEmbyLibrarySections(visibleLibraries, completeItems).map { section ->
            if (section.library.id !in failedIds) {
                section
            } else {
                // A failed library keeps its last known section flagged as failed, or becomes a
                // failed preview-only section if there is none.
                latest[section.library.id]
                    ?.copy(loadFailed = true)
                    ?: section.copy(previewOnly = true, loadFailed = true)
            }
        }
    }
}
