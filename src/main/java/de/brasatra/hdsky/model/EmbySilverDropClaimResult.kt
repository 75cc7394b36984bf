/*
 * Claim outcome whose defaults describe an unclaimed, zero-amount result without a limit.
 */
package de.brasatra.hdsky.model

data class EmbySilverDropClaimResult(
    val amount: Long = 0L,
    val claimed: Boolean = false,
    val dailyLimitReached: Boolean = false,
)
