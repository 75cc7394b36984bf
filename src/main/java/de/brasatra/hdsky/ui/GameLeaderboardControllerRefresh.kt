/*
 * No-argument callback that forwards each call to the leaderboard controller's refresh.
 */
package de.brasatra.hdsky.ui

internal class GameLeaderboardControllerRefresh(private val receiver: GameLeaderboardController) : Function0<Unit> {
    override fun invoke() {
        receiver.refresh()
    }
}
