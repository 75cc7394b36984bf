/*
 * Builds the full Media3 playback screen: the video surface, a subtitle overlay with delay
 * handling, either a gesture layer or a lock overlay, the control bar, business overlays, and the
 * dialogs opened from menu, settings or info state. Playback facts such as position, duration,
 * status, cues and tracks arrive as parameters. Screen-local UI state lives in remember(player),
 * so most of it resets when a different ExoPlayer instance is passed. User actions go to the cast
 * controller while castState.connected is true, and to the local callbacks otherwise. Timed
 * behaviour (auto-hide, toast expiry, intro skip, next-episode countdown, sleep timer, subtitle
 * delay) runs in LaunchedEffects keyed on the values each one reads.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.media.Media3AudioDelayRegistry
import de.brasatra.hdsky.media.Media3SubtitleCueRegistry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.ui.HDSkyCyan
import kotlinx.coroutines.delay

/**
 * Length of the auto-next countdown. The loop counts from this value down to 1 with a one-second
 * delay per step, so 5 gives about five seconds before onSelectEpisode fires.
 */
private const val MEDIA3_AUTO_NEXT_SECONDS = 5

/**
 * Positions and durations are in milliseconds. The callbacks perform the real playback changes,
 * while this composable only decides when to call them and with which values.
 */
@Composable
fun Media3ProfessionalPlayerSurface(
    activity: Activity?,
    audioManager: AudioManager,
    player: ExoPlayer,
    forceSoftwareVideo: Boolean,
    inPictureInPictureMode: Boolean,
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    episodeSeasons: List<EmbySeason>,
    preferences: EmbyPlayerPreferences,
    preloadedPositionMs: Long,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    status: String,
    error: String?,
    firstFrameRendered: Boolean,
    videoAspectRatio: Float,
    subtitleCues: List<Cue>,
    audioTracks: List<Media3TrackOption>,
    subtitleTracks: List<Media3TrackOption>,
    castController: EmbyCastController,
    routeControls: EmbyPlaybackRouteControls,
    onClose: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSelectAudio: (Media3TrackOption) -> Unit,
    onSelectSubtitle: (Media3TrackOption?) -> Unit,
    onLoadExternalSubtitle: () -> Unit,
    onSelectEpisode: (EmbyMediaItem) -> Unit,
    onSelectPlaybackVariant: (EmbyPlaybackVariant) -> Unit,
    onPlaybackRateChanged: (Float) -> Unit,
    onUpdatePlayerPreferences: (EmbyPlayerPreferences) -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onClaimSilverDrop: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
) {
    // Captures the window brightness when the screen enters and writes it back on dispose, because
    // the brightness gesture writes screenBrightness directly. Keying on activity makes a new
    // activity capture its own value.
    DisposableEffect(activity) {
        val savedBrightness = activity?.window?.attributes?.screenBrightness
        onDispose {
            activity?.window?.let { window ->
                window.attributes = window.attributes?.also {
                    // If no brightness was captured (no window at entry), the window keeps
                    // whatever brightness it currently has.
                    it.screenBrightness = savedBrightness ?: it.screenBrightness
                }
            }
        }
    }
    val context = LocalContext.current
    val deviceCapabilities = rememberDevicePlaybackCapabilities(context)
    // Delegated read of the cast UI state, so any access to castState.connected recomposes when
    // the connection changes.
    val castState by castController.uiState
    var controlsVisible by remember(player) { mutableStateOf(true) }
    var gestureMessage by remember(player) { mutableStateOf<String?>(null) }
    var sliderPosition by remember(player) { mutableStateOf(0f) }
    var dragging by remember(player) { mutableStateOf(false) }
    var seekPreviewMs by remember(player) { mutableStateOf<Long?>(null) }
    var menu by remember(player) { mutableStateOf<PlayerMenu?>(null) }
    var videoScale by remember(player) { mutableStateOf(Media3VideoScale.BEST_FIT) }
    var settingsVisible by remember(player) { mutableStateOf(false) }
    // Plain remember, unlike its neighbours, so a pending version choice survives a player change.
    // While it is non-null, VersionTimelineDialog is shown at the end.
    var pendingTimelineVariant by remember { mutableStateOf<EmbyPlaybackVariant?>(null) }
    var mediaInfoVisible by remember(player) { mutableStateOf(false) }
    var sleepTimerMinutes by remember(player) { mutableStateOf(0) }
    // Absolute wall-clock deadline for the sleep timer. The sleep effect is keyed on it, and null
    // means no timer.
    var sleepDeadlineMs by remember(player) { mutableStateOf<Long?>(null) }
    // Ensures the automatic intro skip happens at most once per player instance.
    var introHandled by remember(player) { mutableStateOf(false) }
    var nextCountdown by remember(player) { mutableStateOf<Int?>(null) }
    var nextCancelled by remember(player) { mutableStateOf(false) }
    // Concatenation of item, session, URL and disc stream. Any change gives a new key, which
    // rememberPlayerControlLock and the gesture layer receive.
    val lockKey = item.id + source.playSessionId + source.url + source.discIndex?.streamUrl.orEmpty()
    val lockState = rememberPlayerControlLock(lockKey)
    // Larger of the reported duration and the player's own duration. Non-positive player values
    // count as 0, so durationMs 0 with player.duration 120000 gives 120000.
    val media3DurationMs = maxOf(durationMs, player.duration.takeIf { it > 0L } ?: 0L)
    // Buffering is detected by a substring match on the status text, not from player state.
    val isBuffering = status.contains("缓冲")
    // The cue group currently recorded for this player. Null means no presentation time is
    // available and cues are shown as they arrive.
    val subtitleStyleGroup = Media3SubtitleCueRegistry.current(player)
    var renderedSubtitleCues by remember(player) { mutableStateOf(emptyList<Cue>()) }
    val introRange = introRange(source)
    val nextItem = nextEpisode(episodeSeasons, item.id)
    // Larger of the live and preloaded positions, passed on as the buffered position. For example,
    // position 10000 with preloaded 30000 gives 30000.
    val effectiveDurationMs = maxOf(positionMs, preloadedPositionMs)
    val inIntro = introRange?.contains(positionMs) == true
    // Credits mode needs both a next episode and a known credits start. The position must be at or
    // past that start.
    val inCredits =
        nextItem != null && creditsStart(source)?.let { positionMs >= it } == true
    val runtimeStats = rememberMedia3RuntimePlaybackStats(player, source, positionMs, status, error, firstFrameRendered)
    // Auto-hide timer. A change to any key cancels the pending delay and restarts it, so every
    // interaction listed here resets the five-second countdown.
    LaunchedEffect(
        player,
        controlsVisible,
        inPictureInPictureMode,
        menu,
        dragging,
        isPlaying,
        settingsVisible,
        mediaInfoVisible,
        castState.connected,
        seekPreviewMs,
    ) {
        // When the helper says the controls may not hide (for example a menu is open, the user is
        // dragging, or a cast session is active), no timer is started at all.
        if (
            !playerControlsMayAutoHide(
                controlsVisible,
                inPictureInPictureMode,
                menu != null,
                dragging,
                isPlaying,
                settingsVisible || mediaInfoVisible,
                castState.connected,
                seekPreviewMs != null,
            )
        ) return@LaunchedEffect
        delay(5_000)
        controlsVisible = false
    }
    // Shows the controls whenever a cast session is connected or playback is not running.
    LaunchedEffect(castState.connected, isPlaying) {
        if (castState.connected || !isPlaying) controlsVisible = true
    }
    // Each new message restarts the 1.3-second expiry. Setting the same string again while it is
    // still shown does not change the key, so the timer is not extended.
    LaunchedEffect(gestureMessage) {
        if (gestureMessage != null) {
            delay(1_300)
            gestureMessage = null
        }
    }

    // 自动跳过片头：进入片头区间时跳过一次。
    LaunchedEffect(player, positionMs, introRange, preferences.autoSkipIntro) {
        // Items without an intro range never auto-skip.
        val range = introRange ?: return@LaunchedEffect
        // The check is inclusive at both ends, and because the effect reruns on every position
        // update it fires as soon as the position enters the range.
        if (preferences.autoSkipIntro && !introHandled &&
            positionMs in range.first..range.last) {
            // Set before seeking so that later position updates still inside the range cannot
            // trigger the skip again.
            introHandled = true
            // The automatic skip lands on range.last, using the cast controller while connected
            // and the local seek otherwise.
            if (castState.connected) castController.seekTo(range.last) else onSeekTo(range.last)
            gestureMessage = "已自动跳过片头"
        }
    }

    // 自动下一集倒计时：取消后不再自动推进。
    LaunchedEffect(player, status, nextItem, preferences.autoNextEpisode, nextCancelled) {
        // Any failing condition clears the countdown. Because status and nextCancelled are keys,
        // leaving the completed state or cancelling restarts this effect and abandons a countdown
        // already running.
        if (status != "播放完成" || nextItem == null || !preferences.autoNextEpisode || nextCancelled) {
            nextCountdown = null
            return@LaunchedEffect
        }
        // Publishes 5, 4, 3, 2, 1 to the UI, one per second, before advancing.
        for (second in MEDIA3_AUTO_NEXT_SECONDS downTo 1) {
            nextCountdown = second
            delay(1_000)
        }
        nextCountdown = null
        // Reached only if the effect was not restarted during the countdown.
        onSelectEpisode(nextItem)
    }
    // Keeps the slider in step with playback except while the user drags. The durationMs > 0 check
    // avoids dividing by zero. For example, 30000 over 120000 gives 0.25.
    LaunchedEffect(positionMs, durationMs, dragging) {
        if (!dragging && durationMs > 0) {
            sliderPosition = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        }
    }
    // Lets the sleep effect read the current playing state after a long delay without making
    // isPlaying a key that would restart the wait.
    val latestIsPlaying by rememberUpdatedState(isPlaying)
    // Choosing a new timer replaces the deadline, which cancels the previous wait. A null deadline
    // exits immediately.
    LaunchedEffect(sleepDeadlineMs) {
        val deadlineMs = sleepDeadlineMs ?: return@LaunchedEffect
        // A deadline already in the past is clamped to a zero wait, so the timer fires
        // immediately.
        delay((deadlineMs - System.currentTimeMillis()).coerceAtLeast(0))
        sleepDeadlineMs = null
        sleepTimerMinutes = 0
        // Toggles only while playing, since a toggle on a paused player would start playback
        // instead of stopping it.
        if (latestIsPlaying) {
            if (castState.connected) castController.togglePlayback() else onTogglePlay()
        }
        gestureMessage = "睡眠定时已到，播放已暂停"
    }
    // 音频延迟：把当前偏好写入延迟注册表。
    LaunchedEffect(player, preferences.audioDelayMs) {
        // The registry is keyed by player, so each player instance carries its own audio delay.
        Media3AudioDelayRegistry.setDelay(player, preferences.audioDelayMs)
    }
    // 字幕延迟：按 cue 组的呈现时间加上延迟计算显示时刻，未到时先清空，
    // 最多等待 30 秒后再显示。
    LaunchedEffect(player, subtitleCues, subtitleStyleGroup?.presentationTimeUs, preferences.subtitleDelayMs, positionMs) {
        // Without a cue group there is no presentation time, so cues pass through with no delay
        // applied.
        val group = subtitleStyleGroup
        if (group == null) {
            renderedSubtitleCues = subtitleCues
            return@LaunchedEffect
        }
        val presentationUs = group.presentationTimeUs
        // A negative presentation time counts as unknown, which gives delayMs 0 and shows the cues
        // at once.
        val presentationMs = if (presentationUs < 0L) null else presentationUs / 1_000L
        // For example, presentation 12000 ms with a 500 ms delay gives a start of 12500. At
        // position 12000, delayMs is 500, so the cues are cleared and then shown 500 ms later.
        val effectiveStartMs = presentationMs?.let { (it + preferences.subtitleDelayMs).coerceAtLeast(0L) }
        val delayMs = effectiveStartMs?.let { (it - positionMs).coerceAtLeast(0L) } ?: 0L
        renderedSubtitleCues = if (delayMs > 0L) emptyList() else group.cues
        // For waits longer than 30 s the cues stay cleared. Because positionMs is a key, a later
        // position update reruns this computation.
        if (delayMs <= 0L || delayMs > 30_000L) return@LaunchedEffect
        delay(delayMs)
        renderedSubtitleCues = group.cues
    }
    // Children draw in order, so later overlays sit above the video and the subtitles.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Media3VideoSurface(player, forceSoftwareVideo, videoScale, videoAspectRatio)
        // Embedded subtitle styling is allowed only on the hardware video path and while not
        // casting.
        Media3SubtitleOverlay(
            renderedSubtitleCues,
            preferences,
            player,
            allowEmbeddedStyle = !forceSoftwareVideo && !castState.connected,
        )
        // Gestures are active only outside PiP, unlocked and not casting. A negative window
        // brightness (system default) is reported as 0.5. Volume is normalised to 0..1, and a
        // maximum of at least 1 avoids dividing by zero. Position and duration are read live from
        // the player at the time of each gesture.
        if (!inPictureInPictureMode && !lockState.locked && !castState.connected) PlayerGestureLayer(
            lockKey = lockKey,
            positionMs = positionMs,
            durationMs = media3DurationMs,
            currentBrightness = {
                activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f
            },
            currentVolume = {
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            },
            onToggleControls = { controlsVisible = !controlsVisible },
            onSeekTo = onSeekTo,
            onBrightnessChange = { value -> activity?.window?.let { window -> window.attributes = window.attributes?.also { it.screenBrightness = value } } },
            onVolumeChange = { value ->
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (value * max).toInt(), 0)
            },
            onMessage = { gestureMessage = it },
            onSeekPreview = { seekPreviewMs = it },
            currentPositionMs = { player.currentPosition.coerceAtLeast(0L) },
            currentDurationMs = { player.duration.takeIf { it > 0L } ?: durationMs },
        )
        else if (!inPictureInPictureMode && lockState.locked) {
            // 锁定态：点击画面唤出解锁按钮
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(lockState.locked, lockState.unlockControlVisible) {
                        // The tap detector is keyed on both lock fields, so it restarts whenever
                        // either value changes.
                        detectTapGestures { lockState.onOverlayTap() }
                    },
            )
            // Unlocking also shows the controls, so the user is not left with an empty screen.
            if (lockState.unlockControlVisible) {
                IconButton(
                    onClick = {
                        lockState.unlock()
                        controlsVisible = true
                    },
                    modifier = Modifier.align(Alignment.TopEnd),
                    content = {
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = "解锁控件",
                            tint = Color.White,
                            modifier = Modifier.size(22.dp),
                        )
                    },
                )
            }
        }
        if (!inPictureInPictureMode) {
            // Dragging the slider stores a preview position of durationMs times the slider value,
            // and the seek happens only on release. For example, 120000 × 0.5 seeks to 60000.
            // Close also stops and disconnects casting. A chosen speed is applied to the player,
            // saved in preferences and reported through the callback. A sleep timer of 0 minutes
            // clears the deadline.
            Media3ProfessionalControls(
                item = item,
                source = source,
                visible = controlsVisible && !lockState.locked,
                isPlaying = isPlaying,
                positionMs = positionMs,
                durationMs = durationMs,
                bufferedPositionMs = effectiveDurationMs,
                sliderPosition = sliderPosition,
                currentSpeed = player.playbackParameters.speed,
                videoScale = videoScale,
                episodeSeasons = episodeSeasons,
                markers = source.markers,
                showSkipIntro = inIntro,
                showPlayNext = inCredits,
                nextItem = nextItem,
                nextCountdown = nextCountdown,
                menu = menu,
                sleepTimerMinutes = sleepTimerMinutes,
                status = status,
                seekPreviewMs = seekPreviewMs,
                castController = castController,
                routeControls = routeControls,
                error = error,
                onClose = {
                    castController.stopAndDisconnect(false)
                    onClose()
                },
                onTogglePlay = { if (castState.connected) castController.togglePlayback() else onTogglePlay() },
                onSliderChanged = { value -> sliderPosition = value; dragging = true; seekPreviewMs = (durationMs * value).toLong() },
                onSliderFinished = { val target = (durationMs * sliderPosition).toLong(); if (castState.connected) castController.seekTo(target) else onSeekTo(target); dragging = false; seekPreviewMs = null },
                onToggleControlsLock = { lockState.toggle(); controlsVisible = true },
                onEnterPictureInPicture = onEnterPictureInPicture,
                onShowInfo = { mediaInfoVisible = true },
                onShowSettings = { settingsVisible = true },
                onMenuChange = { menu = it },
                onSelectSource = { selectedVersion ->
                    menu = null
                    if (
                        needsTimelineChoice(
                            oldMs = player.duration,
                            newMs = selectedVersion.item?.runtimeTicks?.div(10_000) ?: 0L,
                            oldName = source.selectedVariantName,
                            newName = selectedVersion.name,
                        )
                    ) {
                        // When needsTimelineChoice returns true for the two durations (old
                        // player.duration, new runtimeTicks divided by 10,000 into ms) and the
                        // names, the switch waits for VersionTimelineDialog.
                        pendingTimelineVariant = selectedVersion
                    } else {
                        // playWhenReady and the position are captured before pausing, so the new
                        // variant can start at the same point and in the same play state. If
                        // preparation fails and the old stream was playing, onSwitchPrepared
                        // restarts this player.
                        val resume = player.playWhenReady
                        val switchPositionMs = player.currentPosition
                        player.pause()
                        onSelectPlaybackVariant(
                            selectedVersion.copy(
                                switchPositionMs = switchPositionMs,
                                switchWasPlaying = resume,
                                onSwitchPrepared = { prepared -> if (!prepared && resume) player.play() },
                            ),
                        )
                    }
                },
                onSelectRoute = { route ->
                    requestMedia3PlaybackRouteSwitch(player, route, routeControls) { gestureMessage = "正在切换线路" }
                },
                onSelectEpisode = { selectedEpisode -> menu = null; onSelectEpisode(selectedEpisode) },
                onSelectSpeed = { speed ->
                    player.setPlaybackSpeed(speed)
                    onUpdatePlayerPreferences(preferences.copy(playbackRate = speed))
                    onPlaybackRateChanged(speed)
                    menu = null
                },
                onSelectScale = { videoScale = it; menu = null },
                onSelectChapter = { markerStartMs ->
                    menu = null
                    if (castState.connected) castController.seekTo(markerStartMs) else onSeekTo(markerStartMs)
                },
                onSelectSleepTimer = { minutes ->
                    sleepTimerMinutes = minutes
                    sleepDeadlineMs = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else null
                    menu = null
                },
                onSkipIntro = {
                    introRange?.let { range ->
                        introHandled = true
                        // The manual skip button seeks to range.last + 1, the first position after
                        // the inclusive intro range.
                        if (castState.connected) castController.seekTo(range.last + 1)
                        else onSeekTo(range.last + 1)
                        gestureMessage = "已跳过片头"
                    }
                },
                onPlayNext = {
                    nextItem?.let { next ->
                        nextCancelled = true
                        // Setting nextCancelled restarts the countdown effect, which then returns
                        // early, so the effect cannot select the episode a second time.
                        nextCountdown = null
                        menu = null
                        onSelectEpisode(next)
                    }
                },
                onCancelNext = {
                    nextCancelled = true
                    nextCountdown = null
                },
            )
            // The silver-drop overlay is disabled while casting. It counts as playing only when
            // playback runs and the status shows no buffering.
            EmbySilverDropOverlay(
                enabled = !castState.connected,
                isPlaying = isPlaying && !isBuffering,
                playbackSessionId = source.playSessionId,
                itemId = item.id,
                onClaim = onClaimSilverDrop,
                onFailure = { gestureMessage = it },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Business overlays are hidden while locked. Their skip targets range.last, and their
        // play-next calls onSelectEpisode without setting nextCancelled.
        if (!inPictureInPictureMode && !lockState.locked) PlayerBusinessOverlays(
            showSkipIntro = inIntro,
            showPlayNext = inCredits,
            nextItem = nextItem,
            nextCountdown = nextCountdown,
            onSkipIntro = { introRange?.let { if (castState.connected) castController.seekTo(it.last) else onSeekTo(it.last) } },
            onPlayNext = { nextItem?.let(onSelectEpisode) },
            onCancelNext = { nextCancelled = true; nextCountdown = null },
        )
        // Cast overlay centered above the video while a cast session is active.
        if (castState.connected && !inPictureInPictureMode) {
            EmbyCastPlaybackOverlay(controller = castController, modifier = Modifier.align(Alignment.Center))
        }
        gestureMessage?.let {
            Text(it, modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = .76f), RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp)
        }
        // The spinner shows until the first frame and during buffering, unless an error is
        // present.
        if ((!firstFrameRendered || isBuffering) && error == null && !inPictureInPictureMode) CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(34.dp), color = HDSkyCyan, strokeWidth = 3.dp)
        // The standalone error text appears only while the controls are hidden. Otherwise the
        // error is shown through the controls' error parameter.
        if (error != null && !controlsVisible && !inPictureInPictureMode) Text(error, modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = .76f), RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp), color = Color(0xFFFFD54F), fontSize = 13.sp)
    }
    // The audio dialog ignores a null choice, while the subtitle dialog passes null through to
    // onSelectSubtitle. Loading an external subtitle closes the menu first.
    when (menu) {
        PlayerMenu.AUDIO -> Media3TrackSelectionDialog("音轨", audioTracks, false, null, { option -> option?.let(onSelectAudio); menu = null }, { menu = null })
        PlayerMenu.SUBTITLE -> Media3TrackSelectionDialog("字幕", subtitleTracks, true, { menu = null; onLoadExternalSubtitle() }, { option -> onSelectSubtitle(option); menu = null }, { menu = null })
        else -> Unit
    }
    if (mediaInfoVisible) {
        // Shadows the outer state holder with its current value for the dialog.
        val deviceCapabilities = deviceCapabilities.value
        PlayerMediaInfoDialog(
            source = source,
            capabilities = deviceCapabilities,
            runtimeStats = runtimeStats,
            canPassthrough = deviceCapabilities.digitalAudioAvailable,
            decodeStrategy = if (forceSoftwareVideo) "Media3 软件解码回退" else "Media3 优先设备硬解",
            audioOutputMode = if (castState.connected) "投屏设备音频输出" else "Media3 系统音频链路",
            onDismiss = { mediaInfoVisible = false },
        )
    }
    // On save, the audio delay goes to the registry at once, and the player seeks to its own
    // position only when that delay actually changed. The effect keyed on preferences.audioDelayMs
    // applies it again after the preferences update.
    if (settingsVisible) {
        PlayerSettingsDialog(
            preferences = preferences,
            onSave = { updated ->
                Media3AudioDelayRegistry.setDelay(player, updated.audioDelayMs)
                if (updated.audioDelayMs != preferences.audioDelayMs) {
                    // 延迟变化时在当前位置重新寻址。
                    player.seekTo(player.currentPosition)
                }
                onUpdatePlayerPreferences(updated)
            },
            onLoadExternalSubtitle = onLoadExternalSubtitle,
            onDismiss = { settingsVisible = false },
        )
    }
    // Restart switches to the chosen variant from position 0 while keeping the previous play
    // state. Dismiss only clears the pending variant and leaves the current source playing.
    pendingTimelineVariant?.let { selectedVariant ->
        VersionTimelineDialog(
            onDismiss = { pendingTimelineVariant = null },
            onRestart = {
                pendingTimelineVariant = null
                val resume = player.playWhenReady
                player.pause()
                onSelectPlaybackVariant(
                    selectedVariant.copy(
                        switchPositionMs = 0L,
                        switchWasPlaying = resume,
                        onSwitchPrepared = { prepared -> if (!prepared && resume) player.play() },
                    ),
                )
            },
        )
    }
}
