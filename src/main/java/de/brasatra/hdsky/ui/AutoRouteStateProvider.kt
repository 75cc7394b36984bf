/*
 * Returns the view model's current UI state value, read at each call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

internal class AutoRouteStateProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbyUiState {
    override fun invoke() =
        viewModel._state.value
}
