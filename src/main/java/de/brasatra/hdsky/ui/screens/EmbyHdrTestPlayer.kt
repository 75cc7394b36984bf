/*
 * Plays one Emby source in a Media3 player inside a Compose screen, rebuilding the player whenever
 * its source or a recovery setting changes. Recovery settings live in state keyed on the item,
 * session and URLs, so they outlast player rebuilds; UI state is keyed on the player, so each new
 * player starts fresh. The player's listeners get the state holders themselves and write position,
 * tracks, errors and recovery flags straight into them, and those writes drive recomposition. The
 * media source is set and the player prepared in one effect per player, which also releases it on
 * dispose. A one-second poll loop, preferred-track logic and external playback commands then act
 * on the live player, or on the cast controller while a cast session is connected.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.text.Cue
import de.brasatra.hdsky.PlaybackCommand
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.Media3SubtitleCueRegistry
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref
import kotlin.math.abs

@Composable
fun EmbyHdrTestPlayer(
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    resumePositionMs: Long,
    episodeSeasons: List<EmbySeason>,
    preferences: EmbyPlayerPreferences,
    contentPreference: EmbyContentPlaybackPreference,
    initiallyPaused: Boolean,
    routeControls: EmbyPlaybackRouteControls,
    inPictureInPictureMode: Boolean,
    playbackCommandNonce: Int,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState) -> Unit,
    onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
    onVersionFailure: (EmbyPlaybackFailure) -> Boolean,
    onPositionChanged: (Long) -> Unit,
    onUpdatePlayerPreferences: (EmbyPlayerPreferences) -> Unit,
    onSelectEpisode: (EmbyMediaItem) -> Unit,
    onSelectPlaybackVariant: (EmbyPlaybackVariant) -> Unit,
    onSaveContentPreference: (EmbyContentPlaybackPreference) -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onClaimSilverDrop: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    onPlaybackFailure: (EmbyPlaybackFailure) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val deviceCapabilities by rememberDevicePlaybackCapabilities(context)
    val localPlaybackSourceUrl = rememberEmbyLocalPlaybackUrl(
        context = context,
        itemId = item.id,
        source = source,
        preferences = preferences
    )
    // Indexed disc duration in ms, or 0 when there is no disc index or its duration is not
    // positive.
    val discTotalDurationMs = source.discIndex?.durationMs?.takeIf { it > 0L } ?: 0L
    // Keyed on item and source identity, not on the player, so a value set during recovery
    // survives the rebuild it causes and resets only when another item, session or stream is
    // opened.
    val forceSoftwareVideoState = remember(item.id, source.playSessionId, source.url, source.discIndex?.streamUrl) {
        mutableStateOf(false)
    }
    var forceSoftwareVideo by forceSoftwareVideoState
    val decoderResetGenerationState = remember(item.id, source.playSessionId, source.url, source.discIndex?.streamUrl) {
        mutableStateOf(0)
    }
    var decoderResetGeneration by decoderResetGenerationState
    val forceStockIsoExtractorState = remember(item.id, source.playSessionId, source.url, source.discIndex?.streamUrl) {
        mutableStateOf(false)
    }
    var forceStockIsoExtractor by forceStockIsoExtractorState
    // Starts at Long.MIN_VALUE, a value no real playback position takes; only the analytics
    // listener reads and writes it.
    val lastDecoderResetPositionMsState = remember(item.id, source.playSessionId, source.url, source.discIndex?.streamUrl) {
        mutableStateOf(Long.MIN_VALUE)
    }
    var lastDecoderResetPositionMs by lastDecoderResetPositionMsState
    val externalSubtitleUriState = remember(item.id, source.playSessionId, source.url, source.discIndex?.streamUrl) {
        mutableStateOf<Uri?>(null)
    }
    var externalSubtitleUri by externalSubtitleUriState
    // Start position for the next media source, clamped to at least 0 (a resume of -500 gives 0);
    // recovery paths overwrite it before changing a player key, so the rebuilt player resumes
    // there.
    val mediaStartPositionMsState = remember(item.id, source.playSessionId, source.url, source.discIndex?.streamUrl) {
        mutableStateOf(resumePositionMs.coerceAtLeast(0L))
    }
    var mediaStartPositionMs by mediaStartPositionMsState

    // A change to any key creates a new player; the DisposableEffect keyed on the player then
    // disposes of the old one and prepares the new one. The disc flag is true only when
    // media3DiscStreamUrl finds a disc stream.
    val player = remember(
        item.id,
        source.playSessionId,
        source.url,
        source.discIndex?.streamUrl,
        discTotalDurationMs,
        forceSoftwareVideo,
        decoderResetGeneration,
        forceStockIsoExtractor,
        preferences.playbackCacheEnabled,
        preferences.playbackCacheSizeMb,
        externalSubtitleUri,
        deviceCapabilities.videoDecoders,
        deviceCapabilities.hdrTypes,
        localPlaybackSourceUrl
    ) {
        buildMedia3RuntimePlayer(
            context = context,
            software = forceSoftwareVideo,
            preferences = preferences,
            disc = media3DiscStreamUrl(source) != null,
        )
    }

    // The start position is written before the software flag, so the player rebuilt for software
    // decoding opens at the recovered position.
    Media3SoftwareSurfaceRecovery(
        player = player,
        forceSoftwareVideo = forceSoftwareVideo,
        onRecover = { recoveredPosition ->
            mediaStartPositionMs = recoveredPosition
            forceSoftwareVideo = true
        }
    )

    // Per-player UI state: a rebuild resets it, with position back at the clamped resume value
    // until the first poll reads the new player.
    val positionState = remember(player) { mutableStateOf(resumePositionMs.coerceAtLeast(0L)) }
    var position by positionState
    val durationState = remember(player, discTotalDurationMs) { mutableStateOf(discTotalDurationMs) }
    var duration by durationState
    val playingState = remember(player) { mutableStateOf(false) }
    var playing by playingState
    val statusState = remember(player) { mutableStateOf("缓冲中...") }
    var status by statusState
    val errorState = remember(player) { mutableStateOf<String?>(null) }
    var error by errorState
    val firstFrameRenderedState = remember(player) { mutableStateOf(false) }
    var firstFrameRendered by firstFrameRenderedState
    val startedState = remember(player) { mutableStateOf(false) }
    var started by startedState
    var castStartedReported by remember(player) { mutableStateOf(false) }
    val tracksRevisionState = remember(player) { mutableStateOf(0) }
    var tracksRevision by tracksRevisionState
    var preferredTrackStructure by remember(player) { mutableStateOf("") }
    var preloadGeneration by remember(player) { mutableStateOf(0) }
    val pendingSeekPositionMsState = remember(player) { mutableStateOf<Long?>(null) }
    var pendingSeekPositionMs by pendingSeekPositionMsState
    var userSelectedAudio by remember(player) { mutableStateOf(false) }
    var userSelectedSubtitle by remember(player) { mutableStateOf(false) }
    val subtitleCuesState = remember(player) { mutableStateOf<List<Cue>>(emptyList()) }
    var subtitleCues by subtitleCuesState
    // Initial ratio comes from the source's video stream, e.g. 3840x2160 gives about 1.78; a
    // missing stream or a zero dimension falls back to 16:9.
    val videoAspectRatioState = remember(player) {
        mutableStateOf(
            source.videoStream
                ?.takeIf { it.width > 0 && it.height > 0 }
                ?.let { it.width.toFloat() / it.height.toFloat() }
                ?: (16f / 9f)
        )
    }
    var videoAspectRatio by videoAspectRatioState
    // Preload progress is recomputed when preloadGeneration changes, which every local seek
    // increments.
    val currentPreloadPosition = rememberEmbyCurrentPreloadPosition(
        context = context,
        player = player,
        source = source,
        positionMs = position,
        durationMs = duration,
        firstFrameRendered = firstFrameRendered,
        cacheEnabled = preferences.playbackCacheEnabled,
        cacheSizeMb = preferences.playbackCacheSizeMb,
        preloadGeneration = preloadGeneration
    )

    // Cache lookups use the disc stream URL when there is one, otherwise the plain source URL.
    val cacheUrl = media3DiscStreamUrl(source) ?: source.url
    // Length comes from the cache's known value, with the disc index byte count passed as
    // fallback; any non-positive result becomes 0.
    val cacheStreamBytes = EmbyPlaybackCache.knownContentLength(cacheUrl, source.discIndex?.streamBytes ?: 0L)
        .takeIf { it > 0L } ?: 0L
    // Bitrate falls back from the source bitrate, to the video stream bitrate, to 0.
    val cacheBitrate = source.sourceBitrate.takeIf { it > 0 } ?: source.videoStream?.bitrate ?: 0

    fun isPlaybackRangeCached(positionMs: Long = player.currentPosition): Boolean =
        EmbyPlaybackCache.isPlaybackRangeCached(cacheUrl, positionMs, duration, cacheStreamBytes, cacheBitrate)

    // Builds an event from current state; defaults are read at call time. Negative positions and
    // durations become 0, isPaused mirrors playing, and -1 stands for no track id.
    fun event(
        name: EmbyPlaybackEventName,
        positionMs: Long = position,
        audioTrackId: Int = -1,
        subtitleTrackId: Int = -1,
        playbackRate: Float = player.playbackParameters.speed,
        durationMs: Long = duration
    ) = EmbyPlaybackEvent(
        item = item,
        source = source,
        name = name,
        positionMs = positionMs.coerceAtLeast(0L),
        durationMs = durationMs.coerceAtLeast(0L),
        isPaused = !playing,
        audioStreamIndex = audioTrackId,
        subtitleStreamIndex = subtitleTrackId,
        playbackRate = playbackRate
    )

    // Clamps to [0, duration], or to [0, Long.MAX_VALUE] while duration is still 0; with duration
    // 600000, 610000 becomes 600000 and -5000 becomes 0. Setting pendingSeekPositionMs makes the
    // poll loop keep showing the target until the player catches up, and bumping preloadGeneration
    // refreshes preload progress.
    fun seek(requestedPositionMs: Long) {
        val target = requestedPositionMs
            .coerceIn(0L, duration.takeIf { it > 0L } ?: Long.MAX_VALUE)
        pendingSeekPositionMs = target
        player.seekTo(target)
        position = target
        preloadGeneration++
        onPositionChanged(target)
        onPlaybackEvent(event(EmbyPlaybackEventName.SEEK, positionMs = target))
    }

    // Marking the choice as the user's stops later track revisions from overriding it with the
    // saved preference. The key is saved for this content, and the event carries the track pid or
    // -1.
    fun selectAudio(option: Media3TrackOption) {
        userSelectedAudio = true
        applyMedia3AudioTrackSelection(player, option)
        onSaveContentPreference(
            contentPreference.copy(preferredAudio = option.preferenceKey)
        )
        onPlaybackEvent(
            event(
                EmbyPlaybackEventName.AUDIO_TRACK_CHANGE,
                audioTrackId = media3TrackPid(option.format) ?: -1
            )
        )
    }

    // A null option turns subtitles off and is saved as a fixed marker key. Registry and displayed
    // cues are cleared so cues from the old track do not linger.
    fun selectSubtitle(subtitleOption: Media3TrackOption?) {
        userSelectedSubtitle = true
        applyMedia3SubtitleTrackSelection(player, subtitleOption)
        Media3SubtitleCueRegistry.clear(player)
        subtitleCues = emptyList()
        onSaveContentPreference(
            contentPreference.copy(
                preferredSubtitle = subtitleOption?.preferenceKey
                    ?: "__MEDIA3_SUBTITLE_DISABLED__"
            )
        )
        onPlaybackEvent(
            event(
                EmbyPlaybackEventName.SUBTITLE_TRACK_CHANGE,
                subtitleTrackId = subtitleOption?.format?.let(::media3TrackPid) ?: -1
            )
        )
    }

    // Its callbacks write the same state the local player uses, so the surface shows cast progress
    // the same way; emitEvent builds events with the cast's own position and duration.
    val media3CastController = rememberMedia3PlayerCastController(
        context = context,
        item = item,
        source = source,
        position = position,
        duration = duration,
        playing = playing,
        player = player,
        castStartedReported = castStartedReported,
        onCastStartedReported = { castStartedReported = true },
        onPositionChanged = {
            position = it
            onPositionChanged(it)
        },
        onDurationChanged = { duration = it },
        onPlayingChanged = {
            playing = it
            onPictureInPicturePlayingChanged(it)
        },
        onPlaybackComplete = { status = "播放完成" },
        emitEvent = { eventName, eventPosition, eventDuration ->
            event(
                eventName,
                positionMs = eventPosition,
                durationMs = eventDuration
            )
        },
        onPlaybackEvent = onPlaybackEvent,
    )

    // Back closes the player only outside picture-in-picture.
    BackHandler(enabled = !inPictureInPictureMode, onBack = onClose)

    val activity = context.findActivity()
    // Streaming is kept alive in picture-in-picture or while a cast session is connected; this
    // value is what recovery receives as its pictureInPicture flag.
    val shouldKeepStreamingPlaybackAlive =
        inPictureInPictureMode || media3CastController.uiState.value.connected
    // The checkpoint reports the recovery position both to the position callback and as a
    // TIME_UPDATE event; a reload is handed to the route controls with the position and play
    // state.
    Media3ForegroundRecovery(
        player = player,
        activity = activity,
        pictureInPicture = shouldKeepStreamingPlaybackAlive,
        frameVisible = firstFrameRendered,
        checkpoint = { recoveryPosition ->
            onPositionChanged(recoveryPosition)
            onPlaybackEvent(
                event(
                    EmbyPlaybackEventName.TIME_UPDATE,
                    positionMs = recoveryPosition
                )
            )
        },
        reload = { recoveryPosition, shouldPlay ->
            routeControls.onReload(recoveryPosition, shouldPlay)
        },
    )

    // Runs once per player instance. The Ref holders are new for each player, so format tracking
    // and the audio recovery flag never carry over from a rebuilt player. Listeners are attached
    // before setMediaSource and prepare so they see the first callbacks.
    DisposableEffect(player) {
        val lastDecoderInitializationFormat = Ref.ObjectRef<Format?>()
        val audioRecoveryAttempted = Ref.BooleanRef()
        val analyticsListener = EmbyHdrTestPlayerAnalyticsListener(
            player = player,
            item = item,
            source = source,
            position = positionState,
            duration = durationState,
            playing = playingState,
            status = statusState,
            firstFrameRendered = firstFrameRenderedState,
            lastVideoInputFormat = lastDecoderInitializationFormat,
            lastDecoderResetPositionMs = lastDecoderResetPositionMsState,
            decoderResetGeneration = decoderResetGenerationState,
            mediaStartPositionMs = mediaStartPositionMsState,
            onPositionChanged = onPositionChanged,
            onPlaybackEvent = onPlaybackEvent,
            videoAspectRatio = videoAspectRatioState
        )
        val listener = EmbyHdrTestPlayerListener(
            context = context,
            player = player,
            item = item,
            source = source,
            resumePositionMs = resumePositionMs,
            position = positionState,
            duration = durationState,
            playing = playingState,
            started = startedState,
            status = statusState,
            error = errorState,
            firstFrameRendered = firstFrameRenderedState,
            tracksRevision = tracksRevisionState,
            subtitleCues = subtitleCuesState,
            mediaStartPositionMs = mediaStartPositionMsState,
            externalSubtitleUri = externalSubtitleUriState,
            forceStockIsoExtractor = forceStockIsoExtractorState,
            forceSoftwareVideo = forceSoftwareVideoState,
            pendingSeekPositionMs = pendingSeekPositionMsState,
            audioRecoveryAttempted = audioRecoveryAttempted,
            onPositionChanged = onPositionChanged,
            onPictureInPicturePlayingChanged = onPictureInPicturePlayingChanged,
            onPlaybackEvent = onPlaybackEvent,
            onVersionFailure = onVersionFailure,
            onPlaybackFailure = onPlaybackFailure
        )
        player.addListener(listener)
        player.addAnalyticsListener(analyticsListener)
        player.setMediaSource(
            createMedia3Source(
                context = context,
                source = source,
                externalSubtitleUri = externalSubtitleUri,
                capabilities = deviceCapabilities,
                preferStockIsoExtractor = forceStockIsoExtractor,
                playbackCacheEnabled = preferences.playbackCacheEnabled,
                playbackCacheSizeMb = preferences.playbackCacheSizeMb,
                localPlaybackUrl = localPlaybackSourceUrl
            ),
            mediaStartPositionMs
        )
        player.prepare()
        // With initiallyPaused, the player is prepared but left paused.
        if (!initiallyPaused) player.play()
        // Order matters: CLOSE is sent and the final session state is read from the player before
        // listeners are removed and the player is released. The final state is sent only if
        // playback had started.
        onDispose {
            media3CastController.release()
            onPlaybackEvent(
                event(EmbyPlaybackEventName.CLOSE)
            )
            if (started) {
                onPlaybackSessionChanged(
                    PlaybackSessionState(item, player.currentPosition, player.duration, false, 1f, false, true)
                )
            }
            player.removeListener(listener)
            player.removeAnalyticsListener(analyticsListener)
            Media3SubtitleCueRegistry.clear(player)
            player.release()
        }
    }

    // Restarts with each new player; lastReportedAtMs starts at 0, so the first tick after
    // playback has started sends TIME_UPDATE at once.
    LaunchedEffect(player, discTotalDurationMs) {
        // Poll the player once a second; TIME_UPDATE is reported at most every 5 s.
        var lastReportedAtMs = 0L
        while (isActive) {
            delay(1_000L)
            val actualPositionMs = player.currentPosition.coerceAtLeast(0L)
            // An optimistic seek target holds the shown position until the player is within 1 s of
            // it. With target 120000, an actual position of 118500 (1500 off) keeps the target
            // shown; 119400 (600 off) is shown and clears the pending target.
            val optimisticSeekTarget = pendingSeekPositionMs
            val shouldShowActualPosition = optimisticSeekTarget == null ||
                    abs(actualPositionMs - optimisticSeekTarget) <= 1_000L
            if (shouldShowActualPosition) {
                position = actualPositionMs
                pendingSeekPositionMs = null
            }
            // Unknown or non-positive player durations count as 0.
            val playerDurationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET }
                ?.coerceAtLeast(0L) ?: 0L
            // Disc streams never report less than the indexed duration.
            duration = if (media3DiscStreamUrl(source) != null) {
                maxOf(discTotalDurationMs, playerDurationMs)
            } else playerDurationMs

            onPositionChanged(position)
            // Session state and TIME_UPDATE events are sent only once the listener has marked
            // playback started; previous and next are always reported unavailable here.
            if (started) {
                onPlaybackSessionChanged(
                    PlaybackSessionState(item, position, duration, playing, 1f, canPrevious = false, canNext = false)
                )
                val updateNow = System.currentTimeMillis()
                if (updateNow - lastReportedAtMs >= 5_000L) {
                    onPlaybackEvent(event(EmbyPlaybackEventName.TIME_UPDATE))
                    lastReportedAtMs = updateNow
                }
            }
        }
    }
    // tracksRevision is bumped by the listener; 0 means no track info has arrived yet.
    LaunchedEffect(player, tracksRevision) {
        if (tracksRevision == 0) return@LaunchedEffect
        // The signature lists group, track, label and MIME type of every audio and text option, so
        // preferences are applied once per distinct track layout, not on every revision. It is
        // reset with each new player, so a rebuild applies them again.
        val signature = (media3TrackOptions(player.currentTracks, C.TRACK_TYPE_AUDIO) +
            media3TrackOptions(player.currentTracks, C.TRACK_TYPE_TEXT))
            .joinToString(";") { option ->
                "${option.groupIndex}:${option.trackIndex}:${option.label}:${option.mimeType}"
            }
        if (signature.isBlank() || signature == preferredTrackStructure) return@LaunchedEffect
        // Each track type the user has already picked by hand is skipped.
        applyMedia3PreferredTracks(
            player = player,
            preference = contentPreference,
            applyAudio = !userSelectedAudio,
            applySubtitle = !userSelectedSubtitle
        )
        preferredTrackStructure = signature
    }
    // Keying on the nonce re-runs the effect even when the same command arrives twice. Any
    // non-null command is consumed, including types ignored here.
    LaunchedEffect(playbackCommandNonce, pendingPlaybackCommand) {
        pendingPlaybackCommand?.let { command ->
            when (command.command) {
                PlaybackCommand.TOGGLE_PLAYBACK -> if (media3CastController.uiState.value.connected) {
                    media3CastController.togglePlayback()
                } else if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
                // Steps of 15 s: while casting they count from the shown position, locally from
                // the player's position, and seek clamps the result.
                PlaybackCommand.SEEK_BACK -> if (media3CastController.uiState.value.connected) {
                    media3CastController.seekTo(position - 15_000L)
                } else {
                    seek(player.currentPosition - 15_000L)
                }
                PlaybackCommand.SEEK_FORWARD -> if (media3CastController.uiState.value.connected) {
                    media3CastController.seekTo(position + 15_000L)
                } else {
                    seek(player.currentPosition + 15_000L)
                }
                PlaybackCommand.SEEK_TO -> if (media3CastController.uiState.value.connected) {
                    media3CastController.seekTo(command.positionMs)
                } else {
                    seek(command.positionMs)
                }
                else -> Unit
            }
            onConsumePlaybackCommand()
        }
    }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Recording the current position before setting the URI makes the player rebuilt for the new
    // subtitle key resume where the user was.
    val openExternalSubtitle = rememberExternalSubtitlePicker(context) { selectedUri ->
        mediaStartPositionMs = player.currentPosition.coerceAtLeast(0L)
        externalSubtitleUri = selectedUri
    }
    // Recomputed only on a new player or a new track revision.
    val audioTrackOptions = remember(player, tracksRevision) {
        media3TrackOptions(player.currentTracks, C.TRACK_TYPE_AUDIO)
    }
    val subtitleTrackOptions = remember(player, tracksRevision) {
        media3TrackOptions(player.currentTracks, C.TRACK_TYPE_TEXT)
    }
    // The play toggle here acts on the local player only; commands arriving through
    // pendingPlaybackCommand go to the cast controller while a cast session is connected.
    Media3ProfessionalPlayerSurface(
        activity = context.findActivity(),
        audioManager = audioManager,
        player = player,
        forceSoftwareVideo = forceSoftwareVideo,
        inPictureInPictureMode = inPictureInPictureMode,
        item = item,
        source = source,
        episodeSeasons = episodeSeasons,
        preferences = preferences,
        preloadedPositionMs = currentPreloadPosition,
        positionMs = position,
        durationMs = duration,
        isPlaying = playing,
        status = status,
        error = error,
        firstFrameRendered = firstFrameRendered,
        videoAspectRatio = videoAspectRatio,
        subtitleCues = subtitleCues,
        audioTracks = audioTrackOptions,
        subtitleTracks = subtitleTrackOptions,
        castController = media3CastController,
        routeControls = routeControls,
        onClose = onClose,
        onTogglePlay = { if (player.isPlaying) player.pause() else player.play() },
        onSeekTo = ::seek,
        onSelectAudio = ::selectAudio,
        onSelectSubtitle = ::selectSubtitle,
        onLoadExternalSubtitle = {
            openExternalSubtitle.launch(
                arrayOf("text/*", "application/octet-stream")
            )
        },
        onSelectEpisode = onSelectEpisode,
        onSelectPlaybackVariant = onSelectPlaybackVariant,
        onPlaybackRateChanged = { onPlaybackEvent(event(EmbyPlaybackEventName.RATE_CHANGE, playbackRate = it)) },
        onUpdatePlayerPreferences = onUpdatePlayerPreferences,
        onEnterPictureInPicture = onEnterPictureInPicture,
        onClaimSilverDrop = onClaimSilverDrop
    )
}
