/*
 * One leaderboard entry: a required label, plus names and game counters that default to empty or
 * zero.
 */
package de.brasatra.hdsky.model

data class GameLeaderboardRow(
    val label: String,
    val forumUsername: String = "",
    val telegramFirstName: String = "",
    val telegramUsername: String = "",
    val netAmount: Long = 0,
    val silverGain: Long = 0,
    val wins: Int = 0,
    val games: Int = 0,
    val spins: Int = 0,
)
