/*
 * Callback passing the entered uid string to the view model.
 */
package de.brasatra.hdsky.ui

internal class PortalSetUid(
    private val viewModel: PortalViewModel,
) : (String) -> Unit {
    override fun invoke(uid: String) = viewModel.setUid(uid)
}
