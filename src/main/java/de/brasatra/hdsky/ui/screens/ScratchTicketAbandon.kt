/*
 * Sends the "abandon" action through onAction with no cell position.
 */
package de.brasatra.hdsky.ui.screens

internal class ScratchTicketAbandon(
    private val onAction: (String, Int?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction("abandon", null)
    }
}
