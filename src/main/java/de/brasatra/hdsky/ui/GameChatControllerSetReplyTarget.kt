/*
 * Callback that passes the chosen chat message unchanged to the chat controller's setReplyTarget.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage

internal class GameChatControllerSetReplyTarget(private val receiver: GameChatController) : Function1<ChatMessage, Unit> {
    override fun invoke(p1: ChatMessage) {
        receiver.setReplyTarget(p1)
    }
}
