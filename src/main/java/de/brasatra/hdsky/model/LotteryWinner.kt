package de.brasatra.hdsky.model

/** 中奖者 */
data class LotteryWinner(
    val id: Long,
    val name: String,
    val prizeName: String,
    val amount: Long,
    val fulfillment: String,
    val isSelf: Boolean,
    val canClaimCode: Boolean,
)
