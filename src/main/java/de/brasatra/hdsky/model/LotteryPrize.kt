package de.brasatra.hdsky.model

/** 奖项 */
data class LotteryPrize(
    val type: String,
    val name: String,
    val count: Int,
    val amount: Long,
    val instructions: String,
)
