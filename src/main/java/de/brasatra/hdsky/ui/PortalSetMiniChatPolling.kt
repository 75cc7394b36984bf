/*
 * Callback that switches the view model's mini chat polling on or off.
 */
package de.brasatra.hdsky.ui

internal class PortalSetMiniChatPolling(
    private val viewModel: PortalViewModel,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) = viewModel.setMiniChatPolling(active)
}
