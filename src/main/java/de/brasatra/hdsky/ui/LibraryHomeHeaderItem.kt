/*
 * Lazy-list item that draws the library home header from the Emby state. Before drawing, that
 * state's library settings are replaced with those of the unified libraries.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.LibraryHomeHeader
import de.brasatra.hdsky.ui.screens.UnifiedWatchLibraries

internal class LibraryHomeHeaderItem(
    private val embyState: EmbyUiState,
    private val unifiedLibraries: UnifiedWatchLibraries,
    private val librariesOnlySettings: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Opening settings only sets the shared flag to true. Nothing in this item sets it back to
        // false.
        LibraryHomeHeader(
            state = embyState.copy(librarySettings = unifiedLibraries.settings),
            onOpenSettings = { librariesOnlySettings.value = true }
        )
    }
}
