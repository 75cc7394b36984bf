/*
 * Turns Media3 analytics callbacks into Compose state for the HDR test player. The first rendered
 * frame sets the frame flag, reports a VERSION_READY event and updates the status text. Each video
 * input format updates the aspect ratio and is compared with the stored previous format. On disc
 * streams with H.264 video, a real change after the first frame moves the media start position to
 * the current position and increments the reset generation, both of which the caller shares.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast

internal class EmbyHdrTestPlayerAnalyticsListener(
    private val onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
    private val player: ExoPlayer,
    private val firstFrameRendered: MutableState<Boolean>,
    private val item: EmbyMediaItem,
    private val source: EmbyPlaybackSource,
    private val position: MutableState<Long>,
    private val duration: MutableState<Long>,
    private val playing: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val lastVideoInputFormat: Ref.ObjectRef<Format?>,
    private val onPositionChanged: (Long) -> Unit,
    private val videoAspectRatio: MutableState<Float>,
    private val lastDecoderResetPositionMs: MutableState<Long>,
    private val mediaStartPositionMs: MutableState<Long>,
    private val decoderResetGeneration: MutableState<Int>,
) : AnalyticsListener {
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        firstFrameRendered.value = true
        onPlaybackEvent(
            event(
            player = player,
            item = item,
            source = source,
            position = position,
            duration = duration,
            playing = playing,
            eventName = EmbyPlaybackEventName.VERSION_READY,
            positionMs = player.currentPosition,
            ),
        )
        status.value = "Media3 首帧已显示"
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        if (format.width > 0 && format.height > 0) {
            // Display aspect is width over height scaled by the pixel ratio, so 1920x1080 at ratio
            // 1.0 gives about 1.78. The ratio is clamped to at least 0.01 so a zero or negative
            // value cannot collapse the result to zero.
            videoAspectRatio.value = format.width.toFloat() / format.height.toFloat() *
                format.pixelWidthHeightRatio.coerceAtLeast(0.01f)
        }
        val previous = lastVideoInputFormat.element
        val isDiscStream = media3DiscStreamUrl(source) != null
        val isAvcVideo = format.sampleMimeType == MimeTypes.VIDEO_H264
        // This is false while no format has been stored, so the first format after creation never
        // triggers a reset.
        val codecOrOutputChanged = previous != null && (
            !previous.initializationDataEquals(format) ||
                previous.width != format.width ||
                previous.height != format.height ||
                previous.pixelWidthHeightRatio != format.pixelWidthHeightRatio ||
                previous.colorInfo != format.colorInfo
            )
        // A missing evaluation counts as possible reuse; only an explicit REUSE_RESULT_NO excludes
        // the format change.
        val decoderMayBeReused = decoderReuseEvaluation == null ||
            decoderReuseEvaluation.result != DecoderReuseEvaluation.REUSE_RESULT_NO
        // Restart the media position on an AVC disc stream format change, at most once per 30 s of playback.
        if (
            isDiscStream &&
            isAvcVideo &&
            firstFrameRendered.value &&
            codecOrOutputChanged &&
            decoderMayBeReused
        ) {
            val currentPositionMs = player.currentPosition.coerceAtLeast(0L)
            val lastResetPositionMs = lastDecoderResetPositionMs.value
            // Long.MIN_VALUE marks "no reset yet", and the || short-circuits before the
            // subtraction. The gap is measured in media position, not wall time: after a reset at
            // 40 000 ms, a change at 65 000 ms is skipped (25 000 apart) and one at 71 000 ms
            // resets (31 000 apart).
            if (lastResetPositionMs == Long.MIN_VALUE || kotlin.math.abs(lastResetPositionMs - currentPositionMs) >= 30_000L) {
                lastDecoderResetPositionMs.value = currentPositionMs
                mediaStartPositionMs.value = currentPositionMs
                onPositionChanged(currentPositionMs)
                decoderResetGeneration.value += 1
            }
        }
        // Stored on every call, whether or not a reset happened, so the next change is compared
        // with the latest format.
        lastVideoInputFormat.element = format
    }
}
