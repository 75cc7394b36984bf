/*
 * Callback passing the entered code string to the view model.
 */
package de.brasatra.hdsky.ui

internal class PortalSetCode(
    private val viewModel: PortalViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.setCode(code)
}
