/*
 * Decides when a directory refresh is due: forcing overrides the retry wait, and an unchanged
 * summary suppresses checks for thirty minutes.
 */
package de.brasatra.hdsky.data.directory

internal object DirectoryRefreshPolicy {
    const val PERIODIC = 30L * 60L * 1000L

    fun due(
        now: Long,
        checkedAt: Long,
        checkedSummary: String,
        summary: String,
        retryAt: Long = 0L,
        forced: Boolean = false,
    ): Boolean =
        when {
            forced -> true
            now < retryAt -> false
            // A checkedAt of 0 means never checked, and a negative age from a clock set back falls
            // outside the range, so both refresh.
            summary == checkedSummary && checkedAt != 0L &&
                now - checkedAt in 0 until PERIODIC -> false
            else -> true
        }
}
