/*
 * Immutable snapshot of one red packet: totals and remaining amounts and counts, status, expiry,
 * the viewer's claim eligibility and own amount, and claims as string–amount pairs.
 */
package de.brasatra.hdsky.data

data class ChatRedPacket(
    val id: Long,
    val title: String,
    val creator: String,
    val total: Long,
    val remaining: Long,
    val count: Int,
    val remainingCount: Int,
    val status: String,
    val expiresAt: Long,
    val canClaim: Boolean,
    val claimed: Boolean,
    val myAmount: Long,
    val reason: String,
    val claims: List<Pair<String, Long>>,
)
