/*
 * Click handler bound to one cell: sends "reveal" with that cell's position to onAction.
 */
package de.brasatra.hdsky.ui.screens

internal class ScratchTicketRevealCell(
    private val onAction: (String, Int?) -> Unit,
    private val cell: de.brasatra.hdsky.model.ScratchCell
) : () -> Unit {
    override fun invoke() {
        onAction("reveal", cell.position)
    }
}
