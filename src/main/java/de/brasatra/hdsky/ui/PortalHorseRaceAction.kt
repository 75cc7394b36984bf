/*
 * Callback forwarding an action name and a Long selection to the view model's horse race action.
 */
package de.brasatra.hdsky.ui

internal class PortalHorseRaceAction(
    private val viewModel: PortalViewModel,
) : (String, Long) -> Unit {
    override fun invoke(action: String, selection: Long) {
        viewModel.horseRaceAction(action, selection)
    }
}
