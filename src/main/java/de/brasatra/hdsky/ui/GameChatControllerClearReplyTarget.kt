/*
 * No-argument callback that forwards each call to the chat controller's clearReplyTarget.
 */
package de.brasatra.hdsky.ui

internal class GameChatControllerClearReplyTarget(private val receiver: GameChatController) : Function0<Unit> {
    override fun invoke() {
        receiver.clearReplyTarget()
    }
}
