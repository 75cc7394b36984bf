/*
 * No-argument callback that forwards each call to the chat controller's refresh.
 */
package de.brasatra.hdsky.ui

internal class GameChatControllerRefresh(private val receiver: GameChatController) : Function0<Unit> {
    override fun invoke() {
        receiver.refresh()
    }
}
