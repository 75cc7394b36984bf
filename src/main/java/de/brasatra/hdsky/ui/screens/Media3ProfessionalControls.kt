/*
 * Draws the on-screen playback overlay for a Media3 player: a dimming scrim, a seek-preview
 * bubble, a top bar with the title, source and route buttons, and a bottom panel with status,
 * progress and a scrollable row of controls. All playback state comes in as parameters, and every
 * action goes back out through callbacks. The only state held here is whether the "更多" dialog is
 * shown. The speed and scale dropdowns open only while the shared `menu` value equals their own
 * PlayerMenu entry, and they open or close by sending a new value through onMenuChange. When the
 * cast controller reports a connection, play state and progress come from it, and local-only
 * actions are hidden.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Renders nothing unless `visible` is true. Time values are milliseconds, and `seekPreviewMs` is
 * non-null only while a seek preview should be shown.
 */
@Composable
fun Media3ProfessionalControls(
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    visible: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    sliderPosition: Float,
    currentSpeed: Float,
    videoScale: Media3VideoScale,
    episodeSeasons: List<EmbySeason>,
    markers: List<EmbyPlaybackMarker>,
    showSkipIntro: Boolean,
    showPlayNext: Boolean,
    nextItem: EmbyMediaItem?,
    nextCountdown: Int?,
    menu: PlayerMenu?,
    sleepTimerMinutes: Int,
    status: String?,
    seekPreviewMs: Long?,
    castController: EmbyCastController,
    routeControls: EmbyPlaybackRouteControls,
    error: String?,
    onClose: () -> Unit,
    onTogglePlay: () -> Unit,
    onSliderChanged: (Float) -> Unit,
    onSliderFinished: () -> Unit,
    onToggleControlsLock: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onShowInfo: () -> Unit,
    onShowSettings: () -> Unit,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelectSource: (EmbyPlaybackVariant) -> Unit,
    onSelectRoute: (EmbyRoute) -> Unit,
    onSelectEpisode: (EmbyMediaItem) -> Unit,
    onSelectSpeed: (Float) -> Unit,
    onSelectScale: (Media3VideoScale) -> Unit,
    onSelectChapter: (Long) -> Unit,
    onSelectSleepTimer: (Int) -> Unit,
    onSkipIntro: () -> Unit,
    onPlayNext: () -> Unit,
    onCancelNext: () -> Unit,
) {
    // This return comes before `remember`, so hiding the overlay drops showMoreMenu, and it starts
    // again as false when the overlay comes back.
    if (!visible) return
    var showMoreMenu by remember { mutableStateOf(false) }
    // Reading uiState through a delegate makes the overlay recompose whenever the cast connection
    // or cast playback state changes.
    val castUiState by castController.uiState
    // While casting, the play/pause icon follows the remote device, so a local `isPlaying` of true
    // with a paused cast session still shows the play icon.
    val displayPlaying = if (castUiState.connected) castUiState.isPlaying else isPlaying

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // A full-screen 16% black scrim sits behind the controls and lies outside the safe-drawing
        // padding used below, so it also covers the system-bar areas.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.16f))
        )
        if (seekPreviewMs != null) {
            // Closest chapter marker at or before the preview position
            val previewMarker = markers.filter { it.startMs <= seekPreviewMs }.maxByOrNull { it.startMs }
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(bottom = 56.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.Black.copy(alpha = 0.88f),
            ) {
                Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The null-safe chain yields null when there is no marker, and isNullOrBlank
                    // treats that as blank, so the thumbnail appears only for a marker with a
                    // non-blank image URL.
                    if (!previewMarker?.imageUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = previewMarker?.imageUrl,
                            contentDescription = "进度预览",
                            modifier = Modifier.size(180.dp, 100.dp),
                        )
                    }
                    Text(text = formatPlayerTime(seekPreviewMs), color = HDSkyText, fontSize = 13.sp)
                    if (previewMarker != null) {
                        Text(
                            text = markerLabel(previewMarker.type, previewMarker.name),
                            color = HDSkyMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }

        // safeDrawingPadding keeps both bars clear of system bars and cutouts, while the scrim and
        // the preview bubble stay full-screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.66f))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭播放器", tint = HDSkyText) }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(text = item.name, color = HDSkyText, maxLines = 1)
                    // listOfNotNull drops a missing video stream title, and blank entries are
                    // filtered out. For example, "1080p" with container "mkv" gives "1080p · MKV".
                    // With no title and a blank container, the joined string is empty and the
                    // fallback text is shown.
                    Text(
                        text = listOfNotNull(
                            source.videoStream?.displayTitle,
                            source.container.uppercase(),
                        ).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Media3 播放" },
                        color = Color.White.copy(alpha = 0.68f),
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
                EmbyCastRouteButton(castController)
                PlaybackRouteMenuButton(routeControls, onSelectRoute)
                // The info, settings and picture-in-picture buttons appear only when no cast
                // session is connected, because they act on the local player.
                if (!castUiState.connected) IconButton(onClick = onShowInfo) { Icon(Icons.Filled.Info, "播放详情", tint = HDSkyText) }
                if (!castUiState.connected) IconButton(onClick = onShowSettings) { Icon(Icons.Filled.Settings, "播放设置", tint = HDSkyText) }
                IconButton(onClick = onToggleControlsLock) { Icon(Icons.Filled.Lock, "锁定控件", tint = HDSkyText) }
                if (!castUiState.connected) IconButton(onClick = onEnterPictureInPicture) { Icon(Icons.Filled.PictureInPicture, "画中画", tint = HDSkyText) }
            }

            // This weighted empty box takes up all the leftover height, which pushes the control
            // panel to the bottom edge.
            Box(modifier = Modifier.weight(1f).fillMaxWidth())

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // This one status message, shown once the first frame has rendered, is suppressed,
                // so the routine signal never reaches the screen. Any other non-blank status is
                // shown.
                if (!status.isNullOrBlank() && status != "Media3 首帧已显示") {
                    Text(text = status, color = HDSkyCyan, fontSize = 12.sp)
                }
                if (error != null) {
                    Text(text = error, color = HDSkyGold, fontSize = 12.sp)
                }
                // While casting, progress and seeking go through the cast-aware component, which
                // gets the controller plus the local position and duration. The local slider and
                // its time labels are not drawn.
                if (castUiState.connected) {
                    CastAwarePlaybackProgress(
                        castController,
                        positionMs,
                        durationMs,
                        onSliderChanged,
                        onSliderFinished,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // During a seek preview, the left label shows the preview position instead
                        // of the current playback position, so it follows the user's drag.
                        Text(
                            text = formatPlayerTime(seekPreviewMs ?: positionMs),
                            color = HDSkyText,
                            fontSize = 11.sp,
                        )
                        // The fourth argument is true only when a positive duration is known, so a
                        // stream with unknown or zero length gets `false` there.
                        BufferedPlaybackSlider(
                            sliderPosition,
                            bufferedPositionMs,
                            durationMs,
                            durationMs > 0L,
                            onSliderChanged,
                            onSliderFinished,
                            Modifier.weight(1f).padding(horizontal = 8.dp),
                        )
                        Text(text = formatPlayerTime(durationMs), color = HDSkyMuted, fontSize = 11.sp)
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The same button sends the toggle to the cast controller when connected and
                    // to the local player otherwise, matching the icon chosen from displayPlaying.
                    IconButton(onClick = { if (castUiState.connected) castController.togglePlayback() else onTogglePlay() }) {
                        Icon(
                            imageVector = if (displayPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (displayPlaying) "暂停" else "播放",
                            tint = HDSkyText,
                        )
                    }
                    // The skip-next button appears only when a next item has been resolved.
                    if (nextItem != null) {
                        IconButton(onClick = onPlayNext) { Icon(Icons.Filled.SkipNext, "播放下一集", tint = HDSkyText) }
                    }
                    SourceMenuButton(source, menu, onMenuChange, onSelectSource)
                    if (!castUiState.connected) {
                        TrackPanelButton("音轨", PlayerMenu.AUDIO, menu, onMenuChange)
                        TrackPanelButton("字幕", PlayerMenu.SUBTITLE, menu, onMenuChange)
                        Media3SpeedMenuButton(menu, currentSpeed, onMenuChange, onSelectSpeed)
                    }
                    // Opening "更多" sets the local dialog flag and also publishes MORE as the
                    // active menu, so any other dropdown that depends on `menu` closes.
                    PlayerTextButton("更多") {
                        showMoreMenu = true
                        onMenuChange(PlayerMenu.MORE)
                    }
                    // The dialog's visibility follows showMoreMenu, not `menu`. That is why both
                    // the dismiss path and the close button clear the flag and reset `menu` to
                    // null together.
                    if (showMoreMenu) {
                        AlertDialog(
                            onDismissRequest = { showMoreMenu = false; onMenuChange(null) },
                            confirmButton = { TextButton(onClick = { showMoreMenu = false; onMenuChange(null) }) { Text("关闭") } },
                            title = {},
                            text = {
                                Column {
                                    // Buttons inside the dialog still switch `menu` to their own
                                    // entry, such as SCALE, in place of MORE. The dialog stays
                                    // open because showMoreMenu is unaffected.
                                    if (!castUiState.connected) Media3ScaleMenuButton(menu, videoScale, onMenuChange, onSelectScale)
                                    ChapterMenuButton(markers, positionMs, menu, onMenuChange, onSelectChapter)
                                    SleepMenuButton(menu, sleepTimerMinutes, onMenuChange, onSelectSleepTimer)
                                }
                            },
                        )
                    }
                    // The episode picker is offered only when there are seasons. The current
                    // item's id is passed along with them.
                    if (episodeSeasons.isNotEmpty()) {
                        EpisodeMenuButton(episodeSeasons, item.id, menu, onMenuChange, onSelectEpisode)
                    }
                }
            }
        }
    }
}

/**
 * Shows a speed button labelled with the current rate, plus a dropdown of fixed rates that is open
 * only while `menu` is SPEED.
 */
@Composable
private fun Media3SpeedMenuButton(
    menu: PlayerMenu?,
    currentSpeed: Float,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelectSpeed: (Float) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The label uses two decimals and the default locale, so 1.5 shows as "1.50" here while
        // the menu entries use Float's own text, "1.5x".
        PlayerTextButton("倍速 ${String.format("%.2f", currentSpeed)}x") {
            // Tapping again while SPEED is active sends null, so the same button both opens and
            // closes the menu.
            onMenuChange(if (menu == PlayerMenu.SPEED) null else PlayerMenu.SPEED)
        }
        DropdownMenu(
            expanded = menu == PlayerMenu.SPEED,
            onDismissRequest = { onMenuChange(null) },
        ) {
            // The entry equal to the current speed is disabled. The check is an exact float
            // comparison, so a rate such as 1.1 leaves every entry enabled. Choosing an entry does
            // not call onMenuChange, so the menu stays open until `menu` changes.
            listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                DropdownMenuItem(
                    text = { Text("${speed}x") },
                    onClick = { onSelectSpeed(speed) },
                    enabled = speed != currentSpeed,
                )
            }
        }
    }
}

/**
 * Same toggle pattern as the speed menu, driven by PlayerMenu.SCALE and labelled with the current
 * scale's label.
 */
@Composable
private fun Media3ScaleMenuButton(
    menu: PlayerMenu?,
    scale: Media3VideoScale,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelectScale: (Media3VideoScale) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("画面 ${scale.label}") {
            onMenuChange(if (menu == PlayerMenu.SCALE) null else PlayerMenu.SCALE)
        }
        DropdownMenu(
            expanded = menu == PlayerMenu.SCALE,
            onDismissRequest = { onMenuChange(null) },
        ) {
            // Lists every Media3VideoScale value in declaration order and disables the one already
            // in use, so choosing the same scale again is not possible.
            Media3VideoScale.entries.forEach { zoom ->
                DropdownMenuItem(
                    text = { Text(zoom.label) },
                    onClick = { onSelectScale(zoom) },
                    enabled = zoom != scale,
                )
            }
        }
    }
}
