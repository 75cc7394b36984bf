package de.brasatra.hdsky.media.ffmpeg

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary

/** The software video renderer of the FFmpeg decoder package. */
@OptIn(UnstableApi::class)
typealias FfmpegVideoRenderer = ExperimentalFfmpegVideoRenderer

@OptIn(UnstableApi::class)
object FfmpegVideoLibrary {
    /** False when the native FFmpeg library cannot be loaded on this device. */
    fun isAvailable(): Boolean = runCatching { FfmpegLibrary.isAvailable() }.getOrDefault(false)

    fun supportsFormat(mimeType: String): Boolean =
        isAvailable() && runCatching { FfmpegLibrary.supportsFormat(mimeType) }.getOrDefault(false)
}
