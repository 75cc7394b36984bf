/*
 * A signup stays open only while the time is strictly before deadlineAtMs.
 */
package de.brasatra.hdsky.model

data class ChatGameSignup(
    val game: ChatSignupGame,
    val roundId: Long,
    val deadlineAtMs: Long,
    val amount: Long?,
) {
    fun isOpenAt(nowMs: Long): Boolean = nowMs < deadlineAtMs
}
