/*
 * Callback that passes its Boolean argument unchanged to the chat controller's setActive.
 */
package de.brasatra.hdsky.ui

internal class GameChatControllerSetActive(private val receiver: GameChatController) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        receiver.setActive(p1)
    }
}
