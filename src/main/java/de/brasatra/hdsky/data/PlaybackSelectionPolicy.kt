/*
 * Holds a selection mode and a bitrate estimate, where 0 means unknown.
 */
package de.brasatra.hdsky.data

data class PlaybackSelectionPolicy(
    val mode: String = "auto",
    val estimatedBitrate: Long = 0L,
)
