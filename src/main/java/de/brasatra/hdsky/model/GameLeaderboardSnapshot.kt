/*
 * Bundles a GameLeaderboardPair for each of three games, and every field defaults to a
 * default-constructed pair.
 */
package de.brasatra.hdsky.model

data class GameLeaderboardSnapshot(
    val zhajinhua: GameLeaderboardPair = GameLeaderboardPair(),
    val tenhalf: GameLeaderboardPair = GameLeaderboardPair(),
    val lucky: GameLeaderboardPair = GameLeaderboardPair(),
)
