/*
 * Sends the "start" action to onAction without a cell position.
 */
package de.brasatra.hdsky.ui.screens

internal class ScratchTicketStart(
    private val onAction: (String, Int?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction("start", null)
    }
}
