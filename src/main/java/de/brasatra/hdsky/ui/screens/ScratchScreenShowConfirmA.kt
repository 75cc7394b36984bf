/*
 * Sets the shared confirmation flag to true; behaves exactly like ScratchScreenShowConfirmB.
 */
package de.brasatra.hdsky.ui.screens

internal class ScratchScreenShowConfirmA(
    private val confirmState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = true
    }
}
