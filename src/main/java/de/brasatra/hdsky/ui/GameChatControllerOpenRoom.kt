/*
 * One-argument callback that passes the given chat room unchanged to the controller's openRoom.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameChatRoom

internal class GameChatControllerOpenRoom(private val receiver: GameChatController) : Function1<GameChatRoom, Unit> {
    override fun invoke(p1: GameChatRoom) {
        receiver.openRoom(p1)
    }
}
