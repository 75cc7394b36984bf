/*
 * A benefit attached to a lottery, which parseLottery builds from the "benefit" object.
 */
package de.brasatra.hdsky.model

data class LotteryBenefit(
    val name: String,
    val count: Int,
    val claimDays: Int
)
