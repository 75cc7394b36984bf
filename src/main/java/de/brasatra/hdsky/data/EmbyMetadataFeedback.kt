/*
 * Holds one app-wide rate-limit notice in a StateFlow. report publishes it for the matching 429
 * error, and dismiss clears it and remembers its retry time, hiding later reports for that window.
 */
package de.brasatra.hdsky.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EmbyMetadataFeedback {
    private val mutableNotice = MutableStateFlow<EmbyMetadataNotice?>(null)
    @Volatile
    private var dismissedUntil = 0L

    val notice: StateFlow<EmbyMetadataNotice?> = mutableNotice.asStateFlow()

    fun report(error: PortalApiException) {
        if (error.statusCode != 429 || error.code != "site_auto_search_rate_limited") return
        // The wait is at least a minute, so a retryAfterMs of 10_000 still gives now + 60_000.
        val retryAt = System.currentTimeMillis() + error.retryAfterMs.coerceAtLeast(60_000L)
        if (retryAt <= dismissedUntil + DismissGraceMs) return
        mutableNotice.value = EmbyMetadataNotice(retryAtMs = retryAt)
    }

    fun dismiss() {
        dismissedUntil = mutableNotice.value?.retryAtMs ?: dismissedUntil
        mutableNotice.value = null
    }

    private const val DismissGraceMs = 5_000L
}
