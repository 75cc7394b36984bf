/*
 * Callback forwarding an action name and a horse string to the view model's horse action.
 */
package de.brasatra.hdsky.ui

internal class PortalHorseAction(
    private val viewModel: PortalViewModel,
) : (String, String) -> Unit {
    override fun invoke(action: String, horse: String) {
        viewModel.horseAction(action, horse)
    }
}
