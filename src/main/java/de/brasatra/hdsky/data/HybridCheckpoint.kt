package de.brasatra.hdsky.data

/** When the summary was last checked, whether the portal was still updating it, and the failure backoff. */
data class HybridCheckpoint(
    val checkedAt: Long = 0L,
    val updating: Boolean = false,
    val failures: Int = 0,
    val retryAt: Long = 0L,
)
