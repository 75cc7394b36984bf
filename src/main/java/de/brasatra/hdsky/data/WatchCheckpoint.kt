/*
 * Refresh state for one session; the all-zero defaults are what WatchRefreshStore.load returns
 * when nothing is saved.
 */
package de.brasatra.hdsky.data

data class WatchCheckpoint(
    val checkedAt: Long = 0,
    val signature: String = "",
    val fullAt: Long = 0,
    val failures: Int = 0,
    val retryAt: Long = 0,
    val pending: Boolean = false,
)
