/*
 * Test state of an Emby route. A fresh instance is IDLE, with zero latency and an empty error
 * message.
 */
package de.brasatra.hdsky.model

enum class EmbyRouteTestStatus {
    IDLE,
    TESTING,
    ONLINE,
    OFFLINE,
}

data class EmbyRouteHealth(
    val status: EmbyRouteTestStatus = EmbyRouteTestStatus.IDLE,
    val latencyMs: Long = 0L,
    val errorMessage: String = "",
)
