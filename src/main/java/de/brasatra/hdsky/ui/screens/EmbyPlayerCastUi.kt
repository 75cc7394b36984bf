/*
 * Compose UI for casting Emby playback: a toolbar cast button, a device dialog listing DLNA
 * devices plus a Google Cast route button, a status overlay, and a progress slider that switches
 * between local and remote playback. Each composable reads the shared `controller.uiState`, so any
 * state change in the controller recomposes them all. The button starts DLNA discovery when it
 * opens the dialog, and a picked device is connected through the controller. The dialog closes
 * itself once a session reports connected with a protocol. The slider drives local seeks directly
 * but sends a remote seek only when a drag ends.
 */
package de.brasatra.hdsky.ui.screens

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.cast.framework.CastButtonFactory
import de.brasatra.hdsky.R
import de.brasatra.hdsky.cast.DlnaDevice
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.GuardedMediaRouteButton
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import kotlinx.coroutines.delay

@Composable
fun EmbyCastRouteButton(controller: EmbyCastController) {
    // Delegated state read, so every change to the controller's state recomposes this button and
    // the dialog it hosts.
    val ui by controller.uiState
    val context = LocalContext.current
    // Dialog visibility is local to this composition and resets to closed if the button leaves the
    // screen.
    var showDialog by remember { mutableStateOf(false) }

    // Reruns whenever connected or protocol changes, closing the dialog once a session is up. This
    // also covers connections made through the Google Cast picker, which never passes through
    // onSelectDlna.
    LaunchedEffect(ui.connected, ui.protocol) {
        if (ui.connected && ui.protocol != null) showDialog = false
    }

    IconButton(
        onClick = {
            if (!ui.mediaSupported) {
                // Unsupported media only shows the controller's message; the early return skips
                // both opening the dialog and starting discovery.
                Toast.makeText(context, ui.mediaSupportMessage, Toast.LENGTH_LONG).show()
                return@IconButton
            }
            showDialog = true
            controller.discoverDlnaDevices()
        },
    ) {
        // Icon and tint follow state: the connected icon while a session is active, and the muted
        // tint when the media cannot be cast.
        Icon(
            imageVector = if (ui.connected) Icons.Filled.CastConnected else Icons.Filled.Cast,
            contentDescription = if (ui.connected) "管理投屏" else "选择投屏设备",
            tint = if (ui.mediaSupported) HDSkyText else HDSkyMuted,
        )
    }
    if (showDialog) {
        // The dialog is hidden before connectDlna runs, so the picker does not stay open while the
        // connection starts.
        CastDeviceDialog(
            controller = controller,
            onDismiss = { showDialog = false },
            onSelectDlna = { device ->
                showDialog = false
                controller.connectDlna(device)
            },
        )
    }
}

@Composable
private fun CastDeviceDialog(
    controller: EmbyCastController,
    onDismiss: () -> Unit,
    onSelectDlna: (DlnaDevice) -> Unit,
) {
    val ui by controller.uiState
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("投屏") },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An active or connecting session shows its device instead of the device pickers.
                if (ui.connected || ui.loading && ui.protocol != null) {
                    // The branch condition groups as connected, or loading with a protocol already
                    // set; loading with no protocol falls back to the pickers. A null protocol
                    // leaves the label empty, so the subtitle then starts with the separator.
                    CastDialogRow(ui.deviceName.ifBlank { "投屏设备" }, "${ui.protocol?.label.orEmpty()} · ${if (ui.loading) "正在连接" else "已连接"}", null)
                    TextButton(onClick = { controller.disconnect() }) { Text("停止投屏", color = MaterialTheme.colorScheme.error) }
                } else {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("DLNA / UPnP", Modifier.weight(1f), color = HDSkyText)
                        // Refresh is disabled while a scan runs, so scans cannot overlap; the
                        // spinner takes the icon's place for that time.
                        IconButton(onClick = { controller.discoverDlnaDevices() }, enabled = !ui.dlnaDiscovering) {
                            if (ui.dlnaDiscovering) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(Icons.Filled.Refresh, "刷新 DLNA 设备")
                        }
                    }
                    // The subtitle keeps only non-blank parts, so a blank manufacturer with model
                    // "X" gives "X", and two blank parts give the fallback text.
                    ui.dlnaDevices.forEach { device ->
                        CastDialogRow(device.name, listOf(device.manufacturer, device.modelName).filter(String::isNotBlank).joinToString(" · ").ifBlank { "DLNA 播放设备" }) { onSelectDlna(device) }
                    }
                    // Empty-list text is chosen in order: the searching message while discovering,
                    // then the controller's message, then the prompt to refresh.
                    if (ui.dlnaDevices.isEmpty()) {
                        Text(
                            when {
                                ui.dlnaDiscovering -> "正在搜索同一局域网内的电视和盒子…"
                                ui.dlnaMessage.isNotBlank() -> ui.dlnaMessage
                                else -> "点击刷新开始搜索 DLNA 设备"
                            },
                            color = HDSkyMuted,
                            fontSize = 12.sp,
                        )
                    }
                    Divider()
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Google Cast", color = HDSkyText)
                            Text(
                                if (ui.sdkAvailable) "使用 Google Cast 设备选择器" else ui.googleCastMessage,
                                color = HDSkyMuted,
                                fontSize = 12.sp,
                            )
                        }
                        // The route button appears only when the SDK is available; otherwise
                        // googleCastMessage in the column explains why.
                        if (ui.sdkAvailable) {
                            SafeGoogleCastButton(controller)
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun CastDialogRow(title: String, subtitle: String, onClick: (() -> Unit)?) {
    // A null onClick leaves the row non-clickable, as for the active-session row, which is
    // display-only.
    Row(
        Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Cast, null, Modifier.padding(end = 12.dp), tint = HDSkyCyan)
        Column(Modifier.weight(1f)) {
            Text(title, color = HDSkyText)
            Text(subtitle, color = HDSkyMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun SafeGoogleCastButton(controller: EmbyCastController) {
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        // The factory runs once per view instance. In the fallback, post delays the failure report
        // to the view's message queue, so the controller's state is not changed during the factory
        // call.
        AndroidView(
            factory = { context ->
                // If the Cast button cannot be built, show an empty view and report the failure.
                runCatching {
                    // The button is built with the Cast theme wrapper, while CastButtonFactory is
                    // passed the application context to link it to the Cast route selector.
                    val themedContext = ContextThemeWrapper(context, R.style.Theme_HDSky_Cast)
                    // The guarded button gets the same failure callback as the fallback path, so
                    // faults after creation reach the controller too.
                    GuardedMediaRouteButton(themedContext, controller::reportGoogleCastButtonFailure).apply {
                        contentDescription = "选择 Google Cast 设备"
                        CastButtonFactory.setUpMediaRouteButton(context.applicationContext, this)
                    }
                }.getOrElse { error ->
                    View(context).apply { post { controller.reportGoogleCastButtonFailure(error) } }
                }
            },
            modifier = Modifier.size(48.dp),
        )
    }
}

@Composable
fun EmbyCastPlaybackOverlay(controller: EmbyCastController, modifier: Modifier = Modifier) {
    val ui by controller.uiState
    // Nothing is drawn unless a session is connected, a connection is loading, or an error is
    // pending.
    if (!ui.connected && !ui.loading && ui.error.isBlank()) return
    // Keyed on the error text: a new error cancels the running timer and starts a fresh
    // four-second one, and a blank error does nothing.
    LaunchedEffect(ui.error) {
        if (ui.error.isNotBlank()) {
            delay(4_000)
            controller.clearError()
        }
    }
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = 0.84f)) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(if (ui.connected) Icons.Filled.CastConnected else Icons.Filled.Cast, "投屏状态", tint = HDSkyCyan, modifier = Modifier.size(34.dp))
            // Loading shows the sending title; any other state without a connection shows the
            // not-continued title.
            Text(
                if (ui.loading) "正在发送到 ${ui.deviceName}" else if (!ui.connected) "投屏未继续" else "正在投放至 ${ui.deviceName}",
                color = HDSkyText,
            )
            // A non-blank error replaces the subtitle and switches its colour. Otherwise the
            // protocol label, with null dropped by listOfNotNull, is joined to the transport mode,
            // matched by the enum's name.
            Text(
                ui.error.ifBlank { listOfNotNull(ui.protocol?.label, if (ui.transport?.name == "HLS_COMPATIBILITY") "HLS 兼容模式" else "原画直投").joinToString(" · ") },
                color = if (ui.error.isBlank()) HDSkyMuted else Color(0xFFFFC857),
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
fun CastAwarePlaybackProgress(
    controller: EmbyCastController,
    localPositionMs: Long,
    localDurationMs: Long,
    onLocalSeek: (Float) -> Unit,
    onLocalSeekFinished: () -> Unit,
) {
    // Any connected session makes the slider show and control remote playback instead of the local
    // player.
    val ui by controller.uiState
    val remote = ui.connected
    val duration = if (remote) ui.durationMs else localDurationMs
    val position = if (remote) ui.positionMs else localPositionMs
    // Holds the drag fraction during remote seeks so incoming remote positions do not move the
    // thumb mid-drag. It resets when switching between local and remote or when the device
    // changes.
    var pending by remember(remote, ui.deviceName) { mutableStateOf<Float?>(null) }
    // Example: position 30000 and duration 120000 give 0.25; a zero duration gives 0 and also
    // disables the slider.
    val fraction = pending ?: if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
        // While dragging, the label shows the target time: duration 120000 at fraction 0.5 shows
        // 60000 ms.
        Text(formatPlayerTime(if (pending != null) (duration * fraction).toLong() else position), color = HDSkyText, fontSize = 11.sp)
        // Local changes go straight to the player on each move, while remote changes only update
        // pending so that a single seek is sent when the drag ends.
        Slider(
            value = fraction,
            onValueChange = { if (remote) pending = it else onLocalSeek(it) },
            onValueChangeFinished = {
                if (remote) {
                    // A seek is sent only if a drag was recorded. Clearing pending afterwards lets
                    // the thumb follow the remote position again.
                    pending?.let { controller.seekTo((duration * it).toLong()) }
                    pending = null
                } else {
                    onLocalSeekFinished()
                }
            },
            enabled = duration > 0,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        // The right label shows the total duration of whichever source is active, remote or local.
        Text(formatPlayerTime(duration), color = HDSkyMuted, fontSize = 11.sp)
    }
}
