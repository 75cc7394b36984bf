/*
 * Chooses the items for a recent-style row: the classified-series parent gets
 * classifiedLibraryItems over the items of every requested section, and any other parent id gets
 * buildEmbyRecentItems over the sections.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.classifiedLibraryItems
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

internal class EmbyRecentItemsLoader(
    private val parentId: String,
    private val requested: EmbyUiState,
) {
    fun load(): List<EmbyMediaItem> {
        return when (parentId) {
            "hdsky:classified-series" -> classifiedLibraryItems(
                requested.librarySections.flatMap { it.items },
            )
            else -> buildEmbyRecentItems(requested.librarySections)
        }
    }
}
