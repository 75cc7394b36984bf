/*
 * Decides whether a watch refresh is due and whether it must be full, and computes the backoff
 * after a failure, all from a WatchCheckpoint and a millisecond clock. failed returns a new copy
 * that the caller must save.
 */
package de.brasatra.hdsky.data

object WatchRefreshPolicy {
    const val MINUTE = 60L * 1000
    const val HOME = 30 * MINUTE
    const val ENTRY = 10 * MINUTE
    const val FULL = 24 * 60 * MINUTE

    /**
     * retryAt overrides every other condition, even pending; a checkpoint that was never checked
     * becomes due once now reaches retryAt.
     */
    fun due(checkpoint: WatchCheckpoint, now: Long, entry: Boolean): Boolean =
        now >= checkpoint.retryAt &&
            (
                checkpoint.pending ||
                    checkpoint.checkedAt == 0L ||
                    now - checkpoint.checkedAt >= (if (entry) ENTRY else HOME) ||
                    now - checkpoint.fullAt >= FULL
                )

    /**
     * A changed signature or a full refresh older than 24 hours forces a full refresh.
     */
    fun needsFull(
        checkpoint: WatchCheckpoint,
        signature: String,
        now: Long,
    ): Boolean =
        checkpoint.pending ||
            checkpoint.signature != signature ||
            checkpoint.fullAt == 0L ||
            now - checkpoint.fullAt >= FULL

    fun failed(checkpoint: WatchCheckpoint, now: Long): WatchCheckpoint {
        // Waits 1, 5, 15, then 30 minutes; from the fourth failure onward the index stays at 3, so
        // the wait stays at 30 minutes.
        val minutes = listOf(1L, 5L, 15L, 30L)[
            checkpoint.failures.coerceIn(0, 3)
        ]
        return checkpoint.copy(
            failures = checkpoint.failures + 1,
            retryAt = now + minutes * MINUTE,
            pending = true,
        )
    }
}
