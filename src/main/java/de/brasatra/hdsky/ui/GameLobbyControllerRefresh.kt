/*
 * No-argument callback that forwards each call to the lobby controller's refresh.
 */
package de.brasatra.hdsky.ui

internal class GameLobbyControllerRefresh(private val receiver: GameLobbyController) : Function0<Unit> {
    override fun invoke() {
        receiver.refresh()
    }
}
