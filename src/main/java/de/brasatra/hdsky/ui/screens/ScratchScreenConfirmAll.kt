/*
 * Confirms reveal-all: clears the shared confirmation flag first, then sends "all" with no cell
 * position.
 */
package de.brasatra.hdsky.ui.screens

internal class ScratchScreenConfirmAll(
    private val onAction: (String, Int?) -> Unit,
    private val confirmState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = false
        onAction("all", null)
    }
}
