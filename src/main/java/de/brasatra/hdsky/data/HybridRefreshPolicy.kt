/*
 * Decides when a checkpoint is due for refresh and schedules backoff after failures.
 */
package de.brasatra.hdsky.data

internal object HybridRefreshPolicy {
    const val UPDATING = 30_000L
    const val PERIODIC = 5 * 60_000L
    const val ENTRY = 60_000L

    /** 入口触发允许到达一分钟边界，后台维护继续收敛到五分钟 */
    fun due(checkpoint: HybridCheckpoint, now: Long, entry: Boolean = false): Boolean {
        if (now < checkpoint.retryAt) return false
        val interval = if (checkpoint.updating) UPDATING else if (entry) ENTRY else PERIODIC
        // A checkedAt of zero, or one later than now, always counts as due.
        return checkpoint.checkedAt == 0L || now - checkpoint.checkedAt < 0 || now - checkpoint.checkedAt >= interval
    }

    fun failed(checkpoint: HybridCheckpoint, now: Long): HybridCheckpoint {
        val steps = listOf(1, 5, 15, 30)
        // A failure count of 0 waits 1 minute, 1 waits 5, 2 waits 15, and 3 or more waits 30. The
        // stored count stops at 4.
        val minutes = steps[checkpoint.failures.coerceIn(0, 3)]
        return checkpoint.copy(
            failures = (checkpoint.failures + 1).coerceAtMost(4),
            retryAt = now + minutes * 60_000L
        )
    }
}
