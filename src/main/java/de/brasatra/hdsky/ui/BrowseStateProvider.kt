/*
 * Reads the view model's UI state value at the moment of each call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

internal class BrowseStateProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbyUiState {
    override fun invoke() =
        viewModel._state.value
}
