/*
 * Resolves an item's resume identity through a resolver built from the state's library sections,
 * and caches that resolver between calls. It rebuilds the resolver only when the state carries a
 * different sections instance.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

internal class ResumeIdentityLookup {
    private var sections: List<EmbyLibrarySection>? = null
    private var resolver: (EmbyMediaItem) -> EmbyMediaItem = { it.resumeWorkIdentity() }

    fun resolve(item: EmbyMediaItem, state: EmbyUiState): EmbyMediaItem {
        // The check compares references, not contents, so an equal but newly allocated list still
        // forces a rebuild.
        if (sections !== state.librarySections) {
            sections = state.librarySections
            resolver = resumeIdentityResolver(libraryTaggedItems(state))
        }
        return resolver(item)
    }
}
