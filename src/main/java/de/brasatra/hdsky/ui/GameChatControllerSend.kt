/*
 * No-argument callback that forwards each call to the chat controller's send.
 */
package de.brasatra.hdsky.ui

internal class GameChatControllerSend(private val receiver: GameChatController) : Function0<Unit> {
    override fun invoke() {
        receiver.send()
    }
}
