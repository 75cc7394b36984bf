package de.brasatra.hdsky.media

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl

/**
 * Sizes the demuxer's queued-bytes target from the app heap limit: a twelfth of the heap,
 * clamped to 8-24 MiB.
 */
@OptIn(UnstableApi::class)
internal fun playbackBufferBudget(maxHeapBytes: Long): Int =
    (maxHeapBytes / 12).coerceIn(8L * 1024 * 1024, 24L * 1024 * 1024).toInt()

/**
 * A heap of 256 MiB gives about 21.3 MiB. A 512 MiB heap caps at 24 MiB, and a 64 MiB heap floors
 * at 8 MiB. Size wins over time, and no back buffer is kept.
 */
@OptIn(UnstableApi::class)
internal fun phonePlaybackLoadControl(maxHeapBytes: Long): DefaultLoadControl =
    DefaultLoadControl.Builder()
        .setBufferDurationsMs(5_000, 20_000, 1_000, 2_000)
        .setTargetBufferBytes(playbackBufferBudget(maxHeapBytes))
        .setPrioritizeTimeOverSizeThresholds(false)
        .setBackBuffer(0, false)
        .build()
