/*
 * Gathers the Media3 helpers of the player screen. These list and switch audio and subtitle
 * tracks, apply the track choice remembered for an item, draw subtitles and track dialogs, and
 * handle touch gestures and the controls lock. Others pick external subtitles, switch to software
 * decoding after a failed decoder start, create the video surface, and format times and chapter
 * markers. A track option stores group and track indexes into player.currentTracks, so it only
 * holds while those tracks are unchanged; overrideFor looks the group up again and does nothing if
 * it is gone.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.nextLogicalEpisode
import java.util.Locale
import kotlin.math.abs

/** Picture sizing of the player surface. */
enum class Media3VideoScale(val label: String) {
    BEST_FIT("自适应"),
    FILL("填充"),
    FIT_SCREEN("拉伸"),
    RATIO_16_9("16:9"),
    RATIO_4_3("4:3"),
    RATIO_235_1("2.35:1"),
}

/** One audio or text track of the player. */
data class Media3TrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val format: Format,
    val label: String,
    val mimeType: String,
    val isSupported: Boolean,
    val isSelected: Boolean,
) {
    /** Remembered per item: language, then label, so the same track is found in another version. */
    val preferenceKey: String
        get() = listOf(format.language.orEmpty(), format.label.orEmpty()).joinToString("|")
}

/**
 * Walks every group of the requested type and every track in it, unsupported ones included, so the
 * dialog can show them greyed out. The label joins the track's own label, the display language,
 * the channel count for audio, and the codecs or else the MIME type, dropping duplicates. Example:
 * no label, language "de", 6 channels and codecs "ac-3" give "German · 6ch · ac-3" under an
 * English default locale.
 */
fun media3TrackOptions(tracks: Tracks, trackType: Int): List<Media3TrackOption> = buildList {
    tracks.groups.forEachIndexed { groupIndex, group ->
        if (group.type != trackType) return@forEachIndexed
        for (trackIndex in 0 until group.length) {
            val format = group.getTrackFormat(trackIndex)
            // Blank or undetermined languages are dropped, and a tag the locale cannot name is
            // kept as written.
            val language = format.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }
                ?.let { Locale.forLanguageTag(it).displayLanguage.ifBlank { it } }
            val channels = format.channelCount.takeIf { it > 0 && trackType == C.TRACK_TYPE_AUDIO }?.let { "${it}ch" }
            // If nothing is known, the label becomes a numbered one, counted over the options
            // already added across all groups and starting at 1.
            val label = listOfNotNull(format.label?.takeIf { it.isNotBlank() }, language, channels, format.codecs ?: format.sampleMimeType)
                .distinct().joinToString(" · ").ifBlank { "轨道 ${size + 1}" }
            add(
                Media3TrackOption(
                    groupIndex, trackIndex, format, label, format.sampleMimeType.orEmpty(),
                    group.isTrackSupported(trackIndex), group.isTrackSelected(trackIndex)
                )
            )
        }
    }
}

/** The transport stream PID of a track (TS format ids are "program/pid"), as Emby's stream index stand-in. */
fun media3TrackPid(format: Format): Int? = format.id?.substringAfterLast('/')?.toIntOrNull()

/**
 * Re-enables the track type, since subtitles may have been switched off, and sets an override for
 * exactly this track, which replaces any earlier override of that type. A groupIndex that no
 * longer exists leaves the selection untouched.
 */
private fun Player.overrideFor(option: Media3TrackOption, trackType: Int) {
    val group = currentTracks.groups.getOrNull(option.groupIndex) ?: return
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(trackType, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
        .build()
}

/**
 * Audio selection always goes through an override, so the player's own automatic audio choice is
 * replaced.
 */
fun applyMedia3AudioTrackSelection(player: Player, option: Media3TrackOption) =
    player.overrideFor(option, C.TRACK_TYPE_AUDIO)

/** Null turns subtitles off. */
fun applyMedia3SubtitleTrackSelection(player: Player, option: Media3TrackOption?) {
    // Clearing the overrides and disabling the type together mean no text track is chosen until a
    // later override enables the type again.
    if (option == null) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    } else player.overrideFor(option, C.TRACK_TYPE_TEXT)
}

/** Applies the item's remembered audio and subtitle choice when a matching track exists. */
fun applyMedia3PreferredTracks(
    player: Player,
    preference: EmbyContentPlaybackPreference,
    applyAudio: Boolean,
    applySubtitle: Boolean,
) {
    // Audio needs a supported track with the same key, while subtitles below accept any match. A
    // blank preference means nothing was stored, and when several options share a key the first
    // one wins.
    if (applyAudio && preference.preferredAudio.isNotBlank()) {
        media3TrackOptions(player.currentTracks, C.TRACK_TYPE_AUDIO)
            .firstOrNull { it.isSupported && it.preferenceKey == preference.preferredAudio }
            ?.let { applyMedia3AudioTrackSelection(player, it) }
    }
    if (applySubtitle && preference.preferredSubtitle.isNotBlank()) {
        // This sentinel records that subtitles were switched off, so it is replayed as off rather
        // than searched for among the tracks.
        if (preference.preferredSubtitle == "__MEDIA3_SUBTITLE_DISABLED__") {
            applyMedia3SubtitleTrackSelection(player, null)
        } else {
            media3TrackOptions(player.currentTracks, C.TRACK_TYPE_TEXT)
                .firstOrNull { it.preferenceKey == preference.preferredSubtitle }
                ?.let { applyMedia3SubtitleTrackSelection(player, it) }
        }
    }
}

/**
 * Rows appear in this order: off, the tracks, then the external loader. The empty message shows
 * only when there is neither a track nor an off row.
 */
@Composable
fun Media3TrackSelectionDialog(
    title: String,
    options: List<Media3TrackOption>,
    allowOff: Boolean,
    onLoadExternal: (() -> Unit)?,
    onSelect: (Media3TrackOption?) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The off row is never marked as selected, even while subtitles are disabled.
                if (allowOff) TrackRow("关闭", false) { onSelect(null) }
                options.forEach { option ->
                    TrackRow(option.label, option.isSelected, option.isSupported) { onSelect(option) }
                }
                if (options.isEmpty() && !allowOff) Text("没有可选轨道")
                onLoadExternal?.let { TrackRow("加载外挂字幕…", false, onClick = it) }
            }
        },
    )
}

@Composable
private fun TrackRow(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Unsupported tracks are drawn grey and cannot be clicked.
    Text(
        text = if (selected) "✓ $label" else label,
        color = if (enabled) Color.Unspecified else Color.Gray,
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 10.dp),
    )
}

/** Subtitle text drawn over the video with the size, margin and background of the preferences. */
@Composable
fun Media3SubtitleOverlay(
    cues: List<Cue>,
    preferences: EmbyPlayerPreferences,
    player: ExoPlayer,
    allowEmbeddedStyle: Boolean,
) {
    // Only the cue text is shown: blank cues are skipped and the rest are stacked one per line,
    // and the cues' own positions play no part.
    val text = cues.mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }.joinToString("\n")
    if (text.isBlank()) return
    // The gap above the bottom edge is 24 dp plus the preferred subtitle margin.
    Box(Modifier.fillMaxSize().padding(bottom = (24 + preferences.subtitleMargin).dp), contentAlignment = Alignment.BottomCenter) {
        // Example: subtitleScale 40 gives 24 sp; the size never drops below 10 sp.
        Text(
            text = text,
            color = Color.White,
            fontSize = (preferences.subtitleScale * 0.6f).coerceAtLeast(10f).sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .let { if (preferences.subtitleBackground) it.background(Color.Black.copy(alpha = 0.6f)) else it }
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/**
 * Taps toggle the controls, horizontal drags seek, vertical drags on the left half change the
 * brightness and on the right half the volume.
 */
@Composable
fun PlayerGestureLayer(
    lockKey: String,
    positionMs: Long,
    durationMs: Long,
    currentBrightness: () -> Float,
    currentVolume: () -> Float,
    onToggleControls: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onBrightnessChange: (Float) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onMessage: (String) -> Unit,
    onSeekPreview: (Long?) -> Unit,
    currentPositionMs: () -> Long,
    currentDurationMs: () -> Long,
) {
    // Both pointerInput blocks restart when lockKey changes, which drops any drag in progress.
    // Only the tap callback is read through the updated state; the other callbacks are captured
    // when the drag block starts.
    val latestToggle by rememberUpdatedState(onToggleControls)
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(lockKey) { detectTapGestures(onTap = { latestToggle() }) }
            .pointerInput(lockKey) {
                // mode 0 means undecided, 1 means seeking and 2 means brightness or volume. The
                // first movement of each drag fixes the mode for the rest of that drag.
                var mode = 0
                var startX = 0f
                var startValue = 0f
                var startPosition = 0L
                var target = 0L
                var left = true
                detectDragGestures(
                    onDragStart = { offset ->
                        mode = 0
                        startX = offset.x
                        left = offset.x < size.width / 2f
                        startPosition = currentPositionMs()
                        target = startPosition
                    },
                    onDragEnd = {
                        if (mode == 1) {
                            // Only a seek drag commits, and its preview is cleared after the seek.
                            // Brightness and volume are applied live while dragging.
                            onSeekTo(target)
                            onSeekPreview(null)
                        }
                    },
                    onDragCancel = { onSeekPreview(null) },
                ) { change, drag ->
                    if (mode == 0) {
                        // The axis with the larger first movement wins, and a tie counts as
                        // horizontal, so it seeks.
                        mode = if (abs(drag.x) >= abs(drag.y)) 1 else 2
                        startValue = if (left) currentBrightness() else currentVolume()
                    }
                    if (mode == 1) {
                        val duration = currentDurationMs().coerceAtLeast(0L)
                        // A full-width drag moves 90 s.
                        val delta = ((change.position.x - startX) / size.width.coerceAtLeast(1) * 90_000f).toLong()
                        // Example: from 60_000 ms, a drag of half the width to the left gives a
                        // delta of -45_000 and a target of 15_000. The target is clamped to
                        // 0..duration, with no upper bound while the duration is unknown.
                        target = (startPosition + delta).coerceIn(0L, if (duration > 0L) duration else Long.MAX_VALUE)
                        onSeekPreview(target)
                    } else {
                        // Dragging upward raises the value, and a drag over the full height
                        // changes it by 1. Because startValue is updated at every step, any
                        // overshoot past 0 or 1 is discarded, so reversing direction moves away
                        // from the limit at once.
                        startValue = (startValue - drag.y / size.height.coerceAtLeast(1)).coerceIn(0f, 1f)
                        if (left) {
                            onBrightnessChange(startValue)
                            onMessage("亮度 ${(startValue * 100).toInt()}%")
                        } else {
                            onVolumeChange(startValue)
                            onMessage("音量 ${(startValue * 100).toInt()}%")
                        }
                    }
                }
            },
    )
}

/** Controls lock: while locked a tap only shows the unlock button for a moment. */
class PlayerControlLockState {
    /**
     * Both flags are Compose state, so readers recompose on change; only the methods below write
     * them.
     */
    var locked by mutableStateOf(false)
        private set
    var unlockControlVisible by mutableStateOf(false)
        private set

    /**
     * Locking or unlocking always hides the unlock button.
     */
    fun toggle() {
        locked = !locked
        unlockControlVisible = false
    }

    fun unlock() {
        locked = false
        unlockControlVisible = false
    }

    fun showUnlockControl() {
        if (locked) unlockControlVisible = true
    }

    /**
     * While locked, taps alternately show and hide the unlock button; while unlocked they change
     * nothing.
     */
    fun onOverlayTap() {
        if (unlockControlVisible) unlockControlVisible = false else showUnlockControl()
    }
}

/**
 * A fresh, unlocked state is created whenever the key changes.
 */
@Composable
fun rememberPlayerControlLock(key: String): PlayerControlLockState = remember(key) { PlayerControlLockState() }

/** Opens the document picker; the chosen subtitle file is handed to onPicked. */
@Composable
fun rememberExternalSubtitlePicker(
    context: Context,
    onPicked: (Uri) -> Unit,
): ManagedActivityResultLauncher<Array<String>, Uri?> {
    val latest by rememberUpdatedState(onPicked)
    return rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Keeps the read grant across restarts where the provider allows it. A failure here is
            // ignored, and the uri is still handed on for use now.
            runCatching { context.contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            latest(uri)
        }
    }
}

/**
 * A hardware video decoder that cannot attach to the surface fails with a decoder error before the
 * first frame; then playback continues with software decoding from the failed position.
 */
@Composable
fun Media3SoftwareSurfaceRecovery(
    player: ExoPlayer,
    forceSoftwareVideo: Boolean,
    onRecover: (Long) -> Unit,
) {
    val latest by rememberUpdatedState(onRecover)
    DisposableEffect(player, forceSoftwareVideo) {
        // Nothing is watched once software decoding is already in use.
        if (forceSoftwareVideo) return@DisposableEffect onDispose { }
        var rendered = false
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                rendered = true
            }

            override fun onPlayerError(error: PlaybackException) {
                // Recovery applies only before the first rendered frame, only to decoder start
                // failures, and only when a software decoder exists for the current video MIME
                // type.
                if (!rendered && error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED &&
                    player.videoFormat?.sampleMimeType?.let { hasSoftwareVideoDecoder(it) } == true
                ) latest(player.currentPosition.coerceAtLeast(0L))
            }
        }
        player.addListener(listener)
        // The listener is removed when the player or forceSoftwareVideo changes, and the rendered
        // flag starts fresh with the next listener.
        onDispose { player.removeListener(listener) }
    }
}

/** The view the video is drawn into: a TextureView for software decoding, else a SurfaceView. */
@OptIn(UnstableApi::class)
class VideoSurfaceFactory(
    private val forceSoftwareVideo: Boolean,
    private val player: ExoPlayer,
) : (Context) -> View {
    /**
     * The view is bound to the player as it is created, and the choice follows the
     * forceSoftwareVideo value given at construction.
     */
    override fun invoke(context: Context): View =
        if (forceSoftwareVideo) TextureView(context).also { player.setVideoTextureView(it) }
        else SurfaceView(context).also { player.setVideoSurfaceView(it) }
}

/** 65_000 gives "01:05", 3_725_000 gives "1:02:05". */
fun formatPlayerTime(positionMs: Long): String {
    // Negative positions show as zero. The hour field appears only from one hour on and is not
    // zero-padded.
    val totalSeconds = positionMs.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600
    val minutes = totalSeconds / 60 % 60
    val seconds = totalSeconds % 60
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
}

/** Emby marker types in words; other chapters keep their own name. */
fun markerLabel(type: String, name: String): String = when (type.lowercase(Locale.ROOT)) {
    "introstart" -> "片头"
    "introend" -> "正片开始"
    "creditsstart" -> "片尾"
    else -> name.ifBlank { type }
}

/**
 * Types are matched ignoring case, and the earliest marker wins when a type occurs more than once.
 */
private fun markerStart(source: EmbyPlaybackSource, type: String): Long? =
    source.markers.filter { it.type.equals(type, ignoreCase = true) }.minOfOrNull { it.startMs }

/** The intro from its IntroStart to its IntroEnd marker; null without both or when they are out of order. */
fun introRange(source: EmbyPlaybackSource): LongRange? {
    val start = markerStart(source, "IntroStart") ?: return null
    val end = markerStart(source, "IntroEnd") ?: return null
    // Equal start and end also give null, so the range always has a positive length.
    return if (end > start) start..end else null
}

fun creditsStart(source: EmbyPlaybackSource): Long? = markerStart(source, "CreditsStart")

fun nextEpisode(seasons: List<EmbySeason>, itemId: String): EmbyMediaItem? = nextLogicalEpisode(seasons, itemId)
