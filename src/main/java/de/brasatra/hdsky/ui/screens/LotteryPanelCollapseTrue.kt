/*
 * Callback that calls collapse with true each time it is invoked.
 */
package de.brasatra.hdsky.ui.screens

private class LotteryPanelCollapseTrue(
    private val collapse: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        collapse(true)
    }
}
