/*
 * Holds one day's figures as immutable values: income, expense and net totals, drop and spin
 * counts with their limits, and medal text; the defaults describe an unavailable day with zero
 * totals.
 */
package de.brasatra.hdsky.model

/**
 * The three nullable drop counts default to null rather than zero, while remainingDrops always has
 * its own preset text.
 */
data class TodayInfo(
    val available: Boolean = false,
    val income: Long = 0,
    val expense: Long = 0,
    val net: Long = 0,
    val remainingDrops: String = "聊天 3 · 游戏 3",
    val freeSpins: Int = 0,
    val freeSpinLimit: Int = 10,
    val randomDropTotal: Long = 0,
    val randomDropThreshold: Long = 2_000,
    val medalDurations: String = "无",
    val sharedDropsRemaining: Int? = null,
    val sharedDropsResetAtMs: Long = 0,
    val chatDropsRemaining: Int? = null,
    val gameDropsRemaining: Int? = null
)
