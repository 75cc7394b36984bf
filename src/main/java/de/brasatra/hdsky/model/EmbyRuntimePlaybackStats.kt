/*
 * Carries one snapshot of playback counters and startup timings as an immutable value, with every
 * numeric field starting at zero.
 */
package de.brasatra.hdsky.model

/**
 * Timing fields are Long values named with an Ms suffix and counters are Int. A default instance
 * pairs all-zero readings with the fixed playbackHealth string.
 */
data class EmbyRuntimePlaybackStats(
    val bufferingPercent: Float = 0f,
    val networkBitrate: Long = 0L,
    val decodedVideoFrames: Int = 0,
    val displayedVideoFrames: Int = 0,
    val droppedVideoFrames: Int = 0,
    val lostAudioBuffers: Int = 0,
    val startupTimeMs: Long = 0L,
    val totalStartupTimeMs: Long = 0L,
    val sourcePreparationMs: Long = 0L,
    val mediaOpeningMs: Long = 0L,
    val firstBufferingMs: Long = 0L,
    val bufferingReadyMs: Long = 0L,
    val seekableMs: Long = 0L,
    val resumeAppliedMs: Long = 0L,
    val rebufferCount: Int = 0,
    val rebufferDurationMs: Long = 0L,
    val playbackHealth: String = "等待首帧",
)
