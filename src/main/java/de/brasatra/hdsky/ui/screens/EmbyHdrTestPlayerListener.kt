/*
 * Mirrors ExoPlayer callbacks for one Emby item and source into shared Compose MutableState
 * holders, and reports through the supplied callbacks. Changes to tracks, cues, seeks, playing and
 * player state update counters, cue lists, positions and a status text. The first switch to
 * playing emits a single START event. Errors pass through an ordered cascade: drop a broken
 * external subtitle, let onVersionFailure take over, switch disc streams to the stock ISO
 * extractor, retry once with another audio track or no audio, switch to software video decoding,
 * and finally report the failure. Each fallback switch is gated by a flag, so it fires at most
 * once.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.diagnostics.ClientDiagnostics
import de.brasatra.hdsky.media.Media3SubtitleCueRegistry
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import kotlin.jvm.internal.Ref

internal class EmbyHdrTestPlayerListener(
    private val tracksRevision: MutableState<Int>,
    private val player: ExoPlayer,
    private val subtitleCues: MutableState<List<Cue>>,
    private val onPositionChanged: (Long) -> Unit,
    private val pendingSeekPositionMs: MutableState<Long?>,
    private val position: MutableState<Long>,
    private val onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    private val onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
    private val playing: MutableState<Boolean>,
    private val started: MutableState<Boolean>,
    private val item: EmbyMediaItem,
    private val source: EmbyPlaybackSource,
    private val duration: MutableState<Long>,
    private val firstFrameRendered: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val onVersionFailure: (EmbyPlaybackFailure) -> Boolean,
    private val resumePositionMs: Long,
    private val audioRecoveryAttempted: Ref.BooleanRef,
    private val onPlaybackFailure: (EmbyPlaybackFailure) -> Unit,
    private val externalSubtitleUri: MutableState<Uri?>,
    private val mediaStartPositionMs: MutableState<Long>,
    private val forceStockIsoExtractor: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val forceSoftwareVideo: MutableState<Boolean>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // The Tracks object is not stored; only a counter is bumped, so anything keyed on
        // tracksRevision must read the tracks from the player itself.
        tracksRevision.value++
    }

    override fun onCues(cueGroup: CueGroup) {
        // The registry is updated before the Compose state so both hold the same cue group; an
        // empty group stores an empty list.
        Media3SubtitleCueRegistry.update(player, cueGroup)
        subtitleCues.value = cueGroup.cues
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only seek discontinuities are handled; other reasons leave position alone. The pending
        // seek target is cleared because the player has now reported where the seek landed, and
        // negative positions are clamped to 0.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            val nextPosition = newPosition.positionMs.coerceAtLeast(0L)
            pendingSeekPositionMs.value = null
            position.value = nextPosition
            onPositionChanged(nextPosition)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        onPictureInPicturePlayingChanged(isPlaying)
        // started is set before the event is sent, so START is emitted once while started stays
        // true; later pauses and resumes change only playing and picture-in-picture state.
        if (isPlaying && !started.value) {
            started.value = true
            onPlaybackEvent(
                event(
                    player = player,
                    item = item,
                    source = source,
                    position = position,
                    duration = duration,
                    playing = playing,
                    eventName = EmbyPlaybackEventName.START,
                    positionMs = player.currentPosition,
                ),
            )
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // STATE_IDLE and any unknown state fall into the buffering text; READY picks its text by
        // whether firstFrameRendered was already set elsewhere.
        status.value = when (playbackState) {
            Player.STATE_BUFFERING -> "缓冲中..."
            Player.STATE_READY -> {
                if (firstFrameRendered.value) "Media3 首帧已显示" else "Media3 已就绪，等待视频首帧"
            }
            Player.STATE_ENDED -> "播放完成"
            else -> "缓冲中..."
        }
    }

    override fun onPlayerError(failure: PlaybackException) {
        // A broken external subtitle only drops the subtitle; playback continues.
        if (externalSubtitleUri.value != null && failure.isSubtitleDecodeFailure()) {
            ClientDiagnostics.record("subtitle", failure)
            // The current position is saved as the start point before the subtitle URI is cleared,
            // so any reload keyed on these states can begin where playback stopped.
            mediaStartPositionMs.value = player.currentPosition.coerceAtLeast(0L)
            externalSubtitleUri.value = null
            Toast.makeText(
                context,
                "外挂字幕解码失败，已移除该字幕并继续播放。",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        ClientDiagnostics.record("playback", failure)
        // A true result means the callback took over the failure, so no further recovery runs
        // here.
        if (
            onVersionFailure(
                EmbyPlaybackFailure(
                    item = item,
                    source = source,
                    positionMs = player.currentPosition,
                    durationMs = duration.value,
                    exceptionName = failure.errorCodeName,
                ),
            )
        ) {
            return
        }
        // Disc fallbacks are possible only when a Media3 disc stream URL exists for the source.
        val canUseStockIso = media3DiscStreamUrl(source) != null
        val exoError = failure as? ExoPlaybackException
        val failedFormat = exoError?.rendererFormat
        val failedMime = failedFormat?.sampleMimeType
        val rendererName = exoError?.rendererName.orEmpty()
        // The failure kind comes from the failing renderer's sample MIME type or its name; errors
        // without a renderer leave both audioFailure and videoFailure false.
        val audioFailure = failedMime?.let { MimeTypes.isAudio(it) } == true ||
            rendererName.contains("audio", ignoreCase = true)
        val videoFailure = failedMime?.let { MimeTypes.isVideo(it) } == true ||
            rendererName.contains("video", ignoreCase = true)
        val errorCode = failure.errorCodeName
        val currentVideoMime = player.videoFormat?.sampleMimeType
        val currentAudioMime = player.audioFormat?.sampleMimeType
        val activeExtractor = if (forceStockIsoExtractor.value) "stock" else "bluray"
        Log.e("EmbyMedia3", "playback failed iso=$canUseStockIso code=$errorCode video=$currentVideoMime audio=$currentAudioMime renderer=$rendererName rendererMime=$failedMime extractor=$activeExtractor tracks=${player.currentTracks.groups.size} streamPresent=${!media3DiscStreamUrl(source).isNullOrBlank()}", failure)
        // Without a player video format, the source codec decides: hevc or h265 in any case gives
        // video/hevc, anything else, including a missing stream, gives video/avc.
        val mediaMime = player.videoFormat?.sampleMimeType
            ?: when {
                source.videoStream?.codec.equals("hevc", ignoreCase = true) ||
                    source.videoStream?.codec.equals("h265", ignoreCase = true) -> "video/hevc"
                else -> "video/avc"
            }
        val softwareVideoRecoverable = mediaMime in setOf(
            "video/avc",
            "video/hevc",
            "video/dolby-vision",
        )
        val decoderFailure = isRetryableIsoDecoderFailure(errorCode)
        // Takes the furthest known point; the initial resume position counts only until playback
        // has started, so a later seek back is kept. E.g. UI 120000, player 0, resume 90000 gives
        // 120000.
        val knownPosition = maxOf(
            position.value,
            player.currentPosition,
        )
        // Before start, UI 0, player 0 and resume 90000 give 90000; after start the same values
        // give 0.
        val resumePoint = (if (started.value) knownPosition else maxOf(knownPosition, resumePositionMs))
            .coerceAtLeast(0L)
        // First fallback for disc streams: switch from the custom ISO parser to the stock Media3 extractor.
        if (
            canUseStockIso &&
            !source.isNativeIso &&
            !forceStockIsoExtractor.value &&
            (exoError?.type == ExoPlaybackException.TYPE_SOURCE || audioFailure || !videoFailure)
        ) {
            mediaStartPositionMs.value = resumePoint
            onPositionChanged(resumePoint)
            forceStockIsoExtractor.value = true
            error.value = "ISO 自定义解析失败，正在切换 Media3 兼容解析器…"
            return
        }
        // One attempt to recover from an audio decoder failure: pick another playable track or disable audio.
        if (decoderFailure && audioFailure && !audioRecoveryAttempted.element) {
            audioRecoveryAttempted.element = true
            val failedAudioMime = failedFormat?.id
            val trackSelection = player.currentTracks
            val options = media3TrackOptions(trackSelection, C.TRACK_TYPE_AUDIO)
            // Prefers a supported track whose id differs from the failed one and is not already
            // selected, then accepts a selected one.
            val fallback = options
                .firstOrNull { option -> option.isSupported && option.format.id != failedAudioMime && !option.isSelected }
                ?: options.firstOrNull { option -> option.isSupported && option.format.id != failedAudioMime }
            onPositionChanged(resumePoint)
            if (fallback != null) {
                error.value = "Media3 当前音轨解码失败，正在切换可用音轨…"
                applyMedia3AudioTrackSelection(player, fallback)
            } else {
                error.value = "Media3 当前音轨无法解码，已关闭音轨继续播放…"
                // Clearing audio overrides keeps an earlier track choice from conflicting with the
                // disabled audio type.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .build()
            }
            // After an error the player is idle and must be prepared again; seeking first makes
            // playback resume at resumePoint.
            player.seekTo(resumePoint)
            player.prepare()
            player.play()
            return
        }
        if (decoderFailure) {
            onPositionChanged(resumePoint)
            // Software decoding is tried once, only for a video renderer failure with an AVC, HEVC
            // or Dolby Vision MIME and an available software decoder; setting the flag is the
            // whole action here.
            if (videoFailure && softwareVideoRecoverable && !forceSoftwareVideo.value && hasSoftwareVideoDecoder(mediaMime)) {
                error.value = "Media3 硬件解码失败，正在切换 Media3 软件解码器…"
                forceSoftwareVideo.value = true
                return
            }
            // Disc sources get a message that both decoders failed; others get the error code
            // name.
            error.value = if (canUseStockIso) {
                "Media3 硬件/软件解码均失败"
            } else {
                "Media3 播放失败 (${failure.errorCodeName})"
            }
            onPlaybackFailure(
                EmbyPlaybackFailure(
                    item = item,
                    source = source,
                    positionMs = player.currentPosition,
                    durationMs = duration.value,
                    exceptionName = failure.errorCodeName,
                ),
            )
            return
        }
        // Non-decoder errors that no earlier step handled end here and are reported without retry.
        error.value = "Media3 播放失败 (${failure.errorCodeName})"
        onPlaybackFailure(
            EmbyPlaybackFailure(
                item = item,
                source = source,
                positionMs = player.currentPosition,
                durationMs = duration.value,
                exceptionName = failure.errorCodeName,
            ),
        )
    }
}
