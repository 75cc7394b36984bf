/*
 * Turns an ExoPlayer's events into a live EmbyRuntimePlaybackStats value for Compose. One effect
 * registers a player listener, an analytics listener and a one-second main-thread poll. All three
 * funnel into a single updateStats routine that reads player state plus shared locals: latched
 * milestone times, the last bitrate, decoder counters and the underrun count. Each update also
 * feeds PlaybackHealthGate and a PlaybackQualityAccumulator, and on disposal a quality summary
 * goes to ClientDiagnostics when at least one second was measured.
 */
package de.brasatra.hdsky.ui.screens

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import de.brasatra.hdsky.data.PlaybackNetworkProfile
import de.brasatra.hdsky.diagnostics.ClientDiagnostics
import de.brasatra.hdsky.media.PlaybackHealthGate
import de.brasatra.hdsky.media.PlaybackQualityAccumulator
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyRuntimePlaybackStats
import org.json.JSONObject

/**
 * Returns the latest stats snapshot, which recomposes because the effect writes it into a
 * MutableState. Milestone times are milliseconds since the playback request, and zero means the
 * milestone has not been reached yet.
 */
@Composable
fun rememberMedia3RuntimePlaybackStats(
    player: ExoPlayer,
    source: EmbyPlaybackSource,
    initialPositionMs: Long,
    status: String,
    error: String?,
    firstFrameRendered: Boolean,
): EmbyRuntimePlaybackStats {
    val context = LocalContext.current.applicationContext
    // These holders let the long-lived listeners read the newest status, error and first-frame
    // flag without restarting the effect when those values change.
    val currentStatus = rememberUpdatedState(status)
    val currentError = rememberUpdatedState(error)
    val currentFirstFrameRendered = rememberUpdatedState(firstFrameRendered)
    // A non-positive request time falls back to the moment this is first remembered. The value
    // stays fixed until the player or request time changes, which also restarts the effect below.
    val requestedAtElapsedMs = remember(player, source.playbackRequestedAtElapsedMs) {
        source.playbackRequestedAtElapsedMs.takeIf { it > 0L } ?: SystemClock.elapsedRealtime()
    }
    // Keyed the same way, so a new player or new request starts from fresh stats that hold only
    // the source preparation time.
    val stats = remember(player, source.playbackRequestedAtElapsedMs) {
        mutableStateOf(
            EmbyRuntimePlaybackStats(
                sourcePreparationMs = source.sourcePreparationMs,
            ),
        )
    }

    DisposableEffect(player, requestedAtElapsedMs) {
        val diagAccumulator = PlaybackQualityAccumulator(requestedAtElapsedMs)
        val diagOwner = ClientDiagnostics.ownerStamp()
        // These locals are shared by both listeners, the poll and onDispose, since all of them
        // close over the same effect scope.
        var lastNetSaveElapsed = 0L
        var lastBitrate = 0L
        var firstFrameMs = 0L
        var mediaOpenedMs = 0L
        var firstBufferingMs = 0L
        var bufferingReadyMs = 0L
        var seekableMs = 0L
        // Only a positive start position needs resume tracking, and the flag is cleared once
        // playback reaches that position.
        var manualResumePending = initialPositionMs > 0L
        var resumeAppliedMs = 0L
        var videoCounters: DecoderCounters? = null
        var audioUnderruns = 0

        // Called from every listener event, from the poll and once at startup. It samples health
        // and quality, saves the bitrate at most every 30 s, latches first-time milestones and
        // publishes a new stats copy.
        fun updateStats() {
            val nowElapsed = SystemClock.elapsedRealtime()
            val rt = Runtime.getRuntime()
            PlaybackHealthGate.sample(
                source.playSessionId,
                nowElapsed,
                player.playbackState == Player.STATE_READY && player.playWhenReady,
                (player.bufferedPosition - player.currentPosition).coerceAtLeast(0L),
                if (source.url.contains("127.0.0.1") || source.url.contains("localhost")) 0L else lastBitrate,
                source.sourceBitrate
            )
            // Used heap is total minus free JVM memory at this moment; the accumulator also learns
            // whether the first frame has been shown.
            diagAccumulator.sample(
                nowElapsed, player.playbackState == Player.STATE_BUFFERING,
                player.playWhenReady, firstFrameMs > 0L, rt.totalMemory() - rt.freeMemory()
            )
            // A save at 40_000 ms blocks further saves until after 70_000 ms. Because
            // lastNetSaveElapsed starts at 0, the first save comes as soon as a bitrate is known.
            // Loopback sources are never recorded.
            if (lastBitrate > 0L && nowElapsed - lastNetSaveElapsed > 30_000L
                && !source.url.contains("127.0.0.1") && !source.url.contains("localhost")
            ) {
                PlaybackNetworkProfile.record(context, source.routeOrigin, lastBitrate)
                lastNetSaveElapsed = nowElapsed
            }
            // Each milestone is written once, the first time its condition holds, and later
            // updates see a non-zero value and leave it alone. Any state other than idle counts as
            // media opened.
            if (mediaOpenedMs == 0L && player.playbackState != Player.STATE_IDLE) {
                mediaOpenedMs = requestedAtElapsedMs.elapsedSinceStartMs()
            }
            if (firstBufferingMs == 0L && player.playbackState == Player.STATE_BUFFERING) {
                firstBufferingMs = requestedAtElapsedMs.elapsedSinceStartMs()
            }
            if (bufferingReadyMs == 0L && player.playbackState == Player.STATE_READY) {
                bufferingReadyMs = requestedAtElapsedMs.elapsedSinceStartMs()
            }
            if (seekableMs == 0L && player.isCurrentMediaItemSeekable) {
                seekableMs = requestedAtElapsedMs.elapsedSinceStartMs()
            }
            if (firstFrameMs == 0L && currentFirstFrameRendered.value) {
                firstFrameMs = requestedAtElapsedMs.elapsedSinceStartMs()
            }
            if (manualResumePending && initialPositionMs > 0L) {
                // The cap max(duration, initialPositionMs) is never below initialPositionMs, so
                // the target equals the resume position. For example, a resume at 90_000 with an
                // unknown negative duration still targets 90_000.
                val targetMs = initialPositionMs.coerceAtMost(player.duration.coerceAtLeast(initialPositionMs))
                if (player.currentPosition >= targetMs) {
                    manualResumePending = false
                    resumeAppliedMs = requestedAtElapsedMs.elapsedSinceStartMs()
                }
            }
            // ensureUpdated refreshes the counter fields before they are read, and any exception
            // is ignored so the stats are still published.
            videoCounters?.let {
                runCatching { it.ensureUpdated() }
            }
            val counters = videoCounters
            // Dropped frames here combine dropped and skipped output buffers. Both startup times
            // use the first-frame milestone, or 0 before it is reached.
            stats.value = stats.value.copy(
                bufferingPercent = player.bufferedPercentage.toFloat().coerceIn(0f, 100f),
                networkBitrate = lastBitrate,
                decodedVideoFrames = counters?.queuedInputBufferCount ?: 0,
                displayedVideoFrames = counters?.renderedOutputBufferCount ?: 0,
                droppedVideoFrames = (counters?.droppedBufferCount ?: 0) + (counters?.skippedOutputBufferCount ?: 0),
                lostAudioBuffers = audioUnderruns,
                startupTimeMs = firstFrameMs.takeIf { it > 0L } ?: 0L,
                totalStartupTimeMs = firstFrameMs.takeIf { it > 0L } ?: 0L,
                sourcePreparationMs = source.sourcePreparationMs,
                mediaOpeningMs = mediaOpenedMs,
                firstBufferingMs = firstBufferingMs,
                bufferingReadyMs = bufferingReadyMs,
                seekableMs = seekableMs,
                resumeAppliedMs = resumeAppliedMs,
                playbackHealth = when {
                    // The first matching case wins: an error outranks buffering, buffering
                    // outranks a rendered frame, and the status-text check applies only when none
                    // of those hold.
                    currentError.value != null -> "播放失败"
                    player.playbackState == Player.STATE_BUFFERING -> "正在缓冲"
                    currentFirstFrameRendered.value -> "正常"
                    currentStatus.value.contains("就绪") -> "等待视频首帧"
                    else -> "等待首帧"
                },
            )
        }

        val listener = object : Player.Listener {
            // Only discontinuities caused by seeks are passed to the accumulator.
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) diagAccumulator.seek()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                updateStats()
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                updateStats()
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                updateStats()
            }
        }
        val analyticsListener = object : AnalyticsListener {
            override fun onLoadStarted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) {
                // A started load also marks media opened, in case no update has yet seen a
                // non-idle state.
                if (mediaOpenedMs == 0L) {
                    mediaOpenedMs = requestedAtElapsedMs.elapsedSinceStartMs()
                }
                updateStats()
            }

            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) {
                // Converts one load to bits per second as bytes × 8 × 1000 / ms, so 500_000 bytes
                // in 1_000 ms gives 4_000_000. A zero duration or byte count is skipped, which
                // avoids dividing by zero.
                if (loadEventInfo.loadDurationMs > 0L && loadEventInfo.bytesLoaded > 0L) {
                    lastBitrate = loadEventInfo.bytesLoaded * 8000L / loadEventInfo.loadDurationMs
                }
                updateStats()
            }

            override fun onBandwidthEstimate(
                eventTime: AnalyticsListener.EventTime,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long,
            ) {
                // Bandwidth estimates and completed loads overwrite each other, so whichever
                // arrived last is reported.
                if (bitrateEstimate > 0L) lastBitrate = bitrateEstimate
                updateStats()
            }

            // The counter object is kept and read on each update; until video is enabled, the
            // frame counts stay 0.
            override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
                videoCounters = decoderCounters
                updateStats()
            }

            override fun onDroppedVideoFrames(
                eventTime: AnalyticsListener.EventTime,
                droppedFrames: Int,
                elapsedMs: Long,
            ) {
                updateStats()
            }

            override fun onAudioUnderrun(
                eventTime: AnalyticsListener.EventTime,
                bufferSize: Int,
                bufferSizeMs: Long,
                elapsedSinceLastFeedMs: Long,
            ) {
                // Underruns are counted only here, and the stats report the running total as lost
                // audio buffers.
                audioUnderruns += 1
                updateStats()
            }

            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime,
                output: Any,
                renderTimeMs: Long,
            ) {
                // The first-frame time is latched either here or by updateStats from the
                // firstFrameRendered flag, whichever comes first.
                if (firstFrameMs == 0L) firstFrameMs = requestedAtElapsedMs.elapsedSinceStartMs()
                updateStats()
            }
        }
        player.addListener(listener)
        player.addAnalyticsListener(analyticsListener)
        // The poll keeps values such as buffering percent and resume tracking current when no
        // player event fires, because the runnable reposts itself every second.
        val mainHandler = Handler(Looper.getMainLooper())
        val updater = object : Runnable {
            override fun run() {
                updateStats()
                mainHandler.postDelayed(this, MEDIA3_STATS_POLL_INTERVAL_MS)
            }
        }
        mainHandler.post(updater)
        // Runs an update right away, before the posted poll does, so the first stats reflect the
        // current player state.
        updateStats()
        onDispose {
            val disposedElapsed = SystemClock.elapsedRealtime()
            val playDuration = diagAccumulator.duration(disposedElapsed)
            // Sessions shorter than one second are not reported. The dropped count here uses only
            // droppedBufferCount, unlike the combined figure in the live stats.
            if (playDuration >= 1000L) {
                val video = source.streams.firstOrNull { it.type.equals("Video", true) }
                ClientDiagnostics.playbackQuality(
                    JSONObject()
                        .put("firstFrameMs", firstFrameMs)
                        .put("playDurationMs", playDuration)
                        .put("rebufferCount", diagAccumulator.rebufferCount)
                        .put("rebufferMs", diagAccumulator.totalRebufferMs(disposedElapsed))
                        .put("peakHeapMiB", diagAccumulator.peakHeapMiB)
                        .put("droppedFrames", videoCounters?.droppedBufferCount ?: 0)
                        .put("networkBitrate", lastBitrate)
                        .put("sourceBitrate", source.sourceBitrate)
                        .put("videoWidth", video?.width ?: 0)
                        .put("mime", (video?.codec ?: "").take(30)),
                    diagOwner,
                )
            }
            // Removing the callbacks stops the self-reposting poll, and removing the listeners
            // stops this effect's closures from receiving further player events.
            mainHandler.removeCallbacks(updater)
            player.removeListener(listener)
            player.removeAnalyticsListener(analyticsListener)
        }
    }
    return stats.value
}

private const val MEDIA3_STATS_POLL_INTERVAL_MS = 1000L

/** 自该 elapsedRealtime 时间点起经过的毫秒数，不小于 0。 */
private fun Long.elapsedSinceStartMs(): Long =
    (SystemClock.elapsedRealtime() - this).coerceAtLeast(0L)
