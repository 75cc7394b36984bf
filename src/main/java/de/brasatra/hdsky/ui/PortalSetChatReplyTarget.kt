/*
 * Callback forwarding the chat message picked as the reply target to the view model.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage

internal class PortalSetChatReplyTarget(
    private val viewModel: PortalViewModel,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) = viewModel.setChatReplyTarget(message)
}
