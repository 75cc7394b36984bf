/*
 * Callback passing an action name and two Long values unchanged to the view model's game action.
 */
package de.brasatra.hdsky.ui

internal class PortalGameAction(
    private val viewModel: PortalViewModel,
) : (String, Long, Long) -> Unit {
    override fun invoke(action: String, first: Long, second: Long) {
        viewModel.gameAction(action, first, second)
    }
}
