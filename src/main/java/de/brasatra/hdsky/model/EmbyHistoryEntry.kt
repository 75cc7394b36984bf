/*
 * A played item with its position, duration and last-played time.
 */
package de.brasatra.hdsky.model

data class EmbyHistoryEntry(
    val item: EmbyMediaItem,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val lastPlayedAt: Long = 0L,
)
