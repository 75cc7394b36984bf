/*
 * Startup UI for the Emby player. Plain functions choose what a back press does and which status
 * line to show while playback starts; two composables draw the full-screen launch or error page
 * and a small status pill. playerStartupMessage ranks the resume seek, the startup stage and the
 * first-frame flag, and returns null when nothing should be shown. isDiscImage lets the launch
 * screen use disc-specific wording.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.isEmbyDiscContainer
import de.brasatra.hdsky.model.isEmbyDiscPath
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import kotlinx.coroutines.delay

const val PLAYER_LOCK_CONTROL_AUTO_HIDE_MS = 5_000L

internal enum class PlayerBackAction { UNLOCK_CONTROLS, CLOSE_PLAYER }

/** What the player is waiting for before its first frame. */
internal enum class PlayerStartupStage { LOADING, DISC_INDEXING, ORIGINAL_MENU, BUFFERING }

/** A Blu-ray image or folder, by container, video type or path. */
internal fun isDiscImage(item: EmbyMediaItem, path: String): Boolean =
    isEmbyDiscContainer(item.container) || isEmbyDiscContainer(item.videoType) || isEmbyDiscPath(path)

/**
 * While controls are locked, the first back press only unlocks them, so closing a locked player
 * takes two presses.
 */
internal fun playerBackAction(controlsLocked: Boolean): PlayerBackAction =
    when {
        controlsLocked -> PlayerBackAction.UNLOCK_CONTROLS
        else -> PlayerBackAction.CLOSE_PLAYER
    }

internal fun playerStartupMessage(
    stage: PlayerStartupStage,
    bufferingPercent: Float,
    resumePositionMs: Long,
    resumeApplied: Boolean,
    firstFrameReady: Boolean,
    showResumeCompleted: Boolean
): String? = when {
    // The order of branches matters: a pending resume seek outranks every stage message, even
    // after the first frame. For example, resumePositionMs = 90000 with resumeApplied = false
    // shows the seek text whatever the stage.
    resumePositionMs > 0 && !resumeApplied ->
        "正在跳转至上次观看位置 ${formatPlayerTime(resumePositionMs)}…"
    !firstFrameReady && stage == PlayerStartupStage.DISC_INDEXING ->
        "正在读取原盘索引…"
    !firstFrameReady && stage == PlayerStartupStage.ORIGINAL_MENU ->
        "正在打开原盘菜单…"
    // The percent is truncated, then clamped: 57.9 gives 57, 130 gives 100 and -5 gives 0.
    !firstFrameReady && stage == PlayerStartupStage.BUFFERING ->
        "正在缓冲 ${bufferingPercent.toInt().coerceIn(0, 100)}%…"
    // LOADING lands here, as does any stage not matched above before the first frame.
    !firstFrameReady -> "正在加载影片…"
    // Once the first frame is ready, the completion note appears only when requested and a
    // positive resume position exists; otherwise null means no message.
    showResumeCompleted && resumePositionMs > 0 ->
        "已从 ${formatPlayerTime(resumePositionMs)} 继续播放"
    else -> null
}

@Composable
internal fun EmbyPlayerLaunchScreen(
    item: EmbyMediaItem,
    onClose: () -> Unit,
    error: String? = null,
    onRetry: (() -> Unit)? = null
) {
    // Keyed on item.id, so the counter returns to 0 for a new item. The ticker restarts with the
    // same key and stops when the screen leaves composition. It keeps counting during an error,
    // but the count is only shown when error is null.
    var elapsedSeconds by remember(item.id) { mutableIntStateOf(0) }
    LaunchedEffect(item.id) {
        while (true) {
            delay(1_000)
            elapsedSeconds += 1
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
            Icon(Icons.AutoMirrored.Default.ArrowBack, "返回", tint = HDSkyText)
        }
        Column(
            modifier = Modifier.align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The spinner shows only while there is no error, so an error page has no progress
            // indicator.
            if (error == null) {
                CircularProgressIndicator(modifier = Modifier.size(34.dp), color = HDSkyCyan, strokeWidth = 3.dp)
            }
            // An error message replaces the loading text. Otherwise, disc images get their own
            // preparation wording.
            Text(
                error ?: if (isDiscImage(item, item.path)) "正在准备原盘播放源…" else "正在加载影片…",
                color = HDSkyText
            )
            Text(item.name, color = HDSkyMuted, fontSize = 12.sp)
            // The retry button needs both an error and a callback, so a null onRetry hides it even
            // on error.
            if (error != null && onRetry != null) TextButton(onClick = onRetry) { Text("重试") }
            // 超过 3 秒时展示已等待时长。
            if (error == null && elapsedSeconds >= 3) {
                Text("已等待 $elapsedSeconds 秒", color = HDSkyMuted, fontSize = 11.sp)
            }
        }
    }
}

@Composable
internal fun PlayerStartupOverlay(message: String, modifier: Modifier = Modifier) {
    // Translucent black keeps the pill readable over the video underneath.
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = Color.Black.copy(alpha = 0.82f)) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = HDSkyCyan, strokeWidth = 2.dp)
            Text(message, color = HDSkyText, fontSize = 13.sp)
        }
    }
}
