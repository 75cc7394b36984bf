/*
 * Immutable screen state pairing a loading flag and error text with a leaderboard snapshot.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameLeaderboardSnapshot

data class GameLeaderboardUiState(
    val loading: Boolean = false,
    val snapshot: GameLeaderboardSnapshot = GameLeaderboardSnapshot(),
    val error: String? = null,
)
