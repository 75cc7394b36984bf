/*
 * Callback that passes the chosen chat message unchanged to the view model's setChatReplyTarget.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage

internal class PortalViewModelSetChatReplyTarget(private val receiver: PortalViewModel) : Function1<ChatMessage, Unit> {
    override fun invoke(p1: ChatMessage) {
        receiver.setChatReplyTarget(p1)
    }
}
