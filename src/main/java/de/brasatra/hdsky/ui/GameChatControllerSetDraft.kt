/*
 * Callback that passes the given draft string unchanged to the chat controller's setDraft.
 */
package de.brasatra.hdsky.ui

internal class GameChatControllerSetDraft(private val receiver: GameChatController) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.setDraft(p1)
    }
}
