package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

/**
 * Supplies the current Emby state to media actions.
 */
internal class EmbyMediaActionsStateProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbyUiState {
    /**
     * Reads the state each time it is called, so actions see the latest value.
     */
    override fun invoke() = viewModel._state.value
}
