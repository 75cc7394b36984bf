/*
 * No-argument callback that asks the view model to send the chat.
 */
package de.brasatra.hdsky.ui

internal class PortalSendChat(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.sendChat()
}
