/*
 * Callback that writes a focus flag into a Compose MutableState, so composables reading it
 * recompose on change.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

internal class GameFocusedSetter(
    private val gameFocusedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(focused: Boolean) {
        gameFocusedState.value = focused
    }
}
