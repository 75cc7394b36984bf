/*
 * Describes one claim round's counts, limits, choices and own results, and derives whether the
 * round is open and whether its entry shows.
 */
package de.brasatra.hdsky.model

data class SecretaryDrop(
    val roundId: String,
    val title: String,
    val status: String,
    val expiresAtMs: Long,
    val totalCount: Int,
    val remainingCount: Int,
    val myClaimCount: Int,
    val claimLimit: Int,
    val canClaim: Boolean,
    val disabledReason: String,
    val buttons: List<SecretaryChoice>,
    val myResults: List<String>
) {
    /**
     * Open only when status is exactly "active", something remains, and expiry lies strictly after
     * now; at expiresAtMs == now it is closed.
     */
    fun active(now: Long) = status == "active" && remainingCount > 0 && expiresAtMs > now
    /**
     * A limit of zero or less means unlimited; limit 3 with 3 claims hides the entry even while
     * active. canClaim is not consulted here.
     */
    fun showEntry(now: Long) = active(now) && (claimLimit <= 0 || myClaimCount < claimLimit)

    /** Entry card line: today's own claims against the limit, then what is left. */
    val hintToday: String get() =
        (if (claimLimit > 0) "今日已领 $myClaimCount/$claimLimit · " else "") + "剩余 $remainingCount/$totalCount"
}
