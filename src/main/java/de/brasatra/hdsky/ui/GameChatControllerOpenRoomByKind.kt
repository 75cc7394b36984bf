/*
 * Two-argument callback that forwards a game kind and a Long, in order, to the controller's
 * openRoom overload.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class GameChatControllerOpenRoomByKind(private val receiver: GameChatController) : Function2<GameKind, Long, Unit> {
    override fun invoke(p1: GameKind, p2: Long) {
        receiver.openRoom(p1, p2)
    }
}
