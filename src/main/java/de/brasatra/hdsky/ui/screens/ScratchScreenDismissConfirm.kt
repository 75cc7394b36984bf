/*
 * Clears the shared confirmation flag, closing the prompt without sending any action.
 */
package de.brasatra.hdsky.ui.screens

internal class ScratchScreenDismissConfirm(
    private val confirmState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = false
    }
}
