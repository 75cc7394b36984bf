/*
 * Sets the shared flag to true, same as ScratchScreenShowConfirmA; neither resets it.
 */
package de.brasatra.hdsky.ui.screens

internal class ScratchScreenShowConfirmB(
    private val confirmState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = true
    }
}
