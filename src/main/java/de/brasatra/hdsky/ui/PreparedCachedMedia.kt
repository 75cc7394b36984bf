/*
 * Rebuilds home sections from a cache snapshot for a UI state captured beforehand, picking cached
 * items by breadcrumb depth and then sorting and filtering them as that state says. Returns null
 * when the cache holds nothing for the current spot.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyMediaLibraryCacheSnapshot
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.CoroutineScope

internal class PreparedCachedMedia(
    private val before: EmbyUiState,
    private val cached: EmbyMediaLibraryCacheSnapshot,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<EmbyHomeSection>? {
        // At the library root the items come from the selected library section,
        // deeper levels use the items cached for the last breadcrumb.
        val items: List<EmbyMediaItem>? =
            if (before.breadcrumbs.size == 1) {
                // Null if no cached section matches the selected library id.
                cached.librarySections
                    .firstOrNull { section -> section.library.id == before.selectedLibraryId }
                    ?.items
            } else {
                // Empty breadcrumbs give a null key here.
                cached.navigationItems[before.breadcrumbs.lastOrNull()?.id]
            }
        // Sort mode and filter come from the state passed at construction, not the live one.
        return items
            ?.let { cachedItems ->
                buildEmbyHomeSections(
                    cachedItems,
                    before.sortMode,
                    before.libraryFilter,
                )
            }
    }
}
