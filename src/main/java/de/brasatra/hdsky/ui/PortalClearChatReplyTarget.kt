/*
 * No-argument callback that asks the view model to clear the chat reply target.
 */
package de.brasatra.hdsky.ui

internal class PortalClearChatReplyTarget(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearChatReplyTarget()
}
