/*
 * Keeps a history entry only when the view model's recent visibility does not hide its item for
 * the current artwork owner.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyUiState

internal class ResumeSyncVisibilityFilter(
    private val model: EmbyViewModel
) : (EmbyHistoryEntry) -> Boolean {
    override fun invoke(item: EmbyHistoryEntry): Boolean {
        // Read on every call, so the owner follows the latest UI state.
        val state: EmbyUiState = model._state.value
        return !model.recentVisibility.hidden(state.artworkOwner, item.item)
    }
}
