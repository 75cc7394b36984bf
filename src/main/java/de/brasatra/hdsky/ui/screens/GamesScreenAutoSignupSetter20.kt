/*
 * Wraps a completion callback so that the pending auto-signup state is updated before the callback
 * runs.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class GamesScreenAutoSignupSetter20(
    private val enabled: Boolean,
    private val onComplete: (Boolean) -> Unit,
    private val autoSignupEntryPending: MutableState<Boolean>,
) :
    (Boolean) -> Unit {

    override fun invoke(complete: Boolean): Unit {
        // The state is true only when complete is true and enabled is set, and false otherwise.
        autoSignupEntryPending.value = complete && enabled
        onComplete(complete)
    }
}
