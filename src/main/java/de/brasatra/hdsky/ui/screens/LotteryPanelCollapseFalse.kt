/*
 * Callback that calls collapse with false each time it is invoked.
 */
package de.brasatra.hdsky.ui.screens

private class LotteryPanelCollapseFalse(
    private val collapse: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        collapse(false)
    }
}
