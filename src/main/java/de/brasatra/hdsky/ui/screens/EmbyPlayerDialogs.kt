/*
 * Compose dialogs for the player: a settings dialog that keeps an editable copy of the preferences
 * and passes it, with the save and dismiss callbacks, to PlayerSettingsDialogContent, and a
 * read-only dialog that shows the playing source's video stream, runtime stats and device audio
 * support as label/value rows. The private formatters turn raw numbers into text and return an
 * empty string or a fallback word for zero or negative input, and InfoLine shows a placeholder for
 * any blank value. SettingSlider and SettingSwitch are shared row widgets for settings content.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyRuntimePlaybackStats
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import kotlin.ranges.ClosedFloatingPointRange

/**
 * onLoadExternalSubtitle is passed to the content unchanged, so a null value reaches
 * PlayerSettingsDialogContent as null.
 */
@Composable
fun PlayerSettingsDialog(
    preferences: EmbyPlayerPreferences,
    onSave: (EmbyPlayerPreferences) -> Unit,
    onLoadExternalSubtitle: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // The draft is keyed on preferences, so a new preferences object from the caller resets it and
    // drops unsaved edits, while edits survive plain recomposition.
    val draft = remember(preferences) { mutableStateOf(preferences) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(20.dp), color = HDSkyPanel, border = BorderStroke(1.dp, HDSkyLine)) {
            PlayerSettingsDialogContent(draft, onLoadExternalSubtitle, onDismiss, onSave)
        }
    }
}

/**
 * Read-only: the close button and the dialog's own dismiss request both call onDismiss, and
 * nothing else reacts to input.
 */
@Composable
fun PlayerMediaInfoDialog(
    source: EmbyPlaybackSource,
    capabilities: EmbyDevicePlaybackCapabilities,
    runtimeStats: EmbyRuntimePlaybackStats,
    canPassthrough: Boolean,
    audioOutputMode: String,
    decodeStrategy: String = "Media3：优先设备硬解，失败时尝试可用软件解码器",
    onDismiss: () -> Unit
) {
    // videoStream may be null, so each video row below falls back to 0 or an empty string, which
    // the formatters and InfoLine turn into placeholders.
    val video: EmbyMediaStreamInfo? = source.videoStream
    Dialog(onDismissRequest = onDismiss) {
        Surface(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(20.dp), color = HDSkyPanel, border = BorderStroke(1.dp, HDSkyLine)) {
            // The height is capped at 610dp and the column scrolls, so every row stays reachable
            // when the dialog is taller than the screen allows.
            Column(Modifier.padding(18.dp).heightIn(max = 610.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text("播放详情", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Black); Text("当前播放流真实状态", color = HDSkyMuted, fontSize = 11.sp) }
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                HorizontalDivider(color = HDSkyLine)
                Text("片源：${source.selectedVariantName}", color = HDSkyText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                InfoLine("解码策略", decodeStrategy, HDSkyCyan)
                InfoLine("播放器状态", runtimeStats.playbackHealth)
                // Uses displayTitle first and the raw codec only when displayTitle is null; an
                // empty title is not skipped and shows the placeholder.
                InfoLine("视频编码", video?.displayTitle ?: video?.codec ?: "")
                InfoLine("视频码率", formatBitrate(video?.bitrate ?: 0))
                InfoLine("视频分辨率", resolutionLabel(video?.width ?: 0, video?.height ?: 0))
                InfoLine("视频帧率", video?.frameRate?.formatFps() ?: "")
                InfoLine("丢帧数量", runtimeStats.droppedVideoFrames.toString())
                InfoLine("实际码率", formatLongBitrate(runtimeStats.networkBitrate), HDSkyCyan)
                InfoLine("启动耗时", formatStartupMs(runtimeStats.startupTimeMs), HDSkyCyan)
                HorizontalDivider(color = HDSkyLine)
                // A codec counts as supported only when it is in the device's digital codec set
                // and canPassthrough is true, so "ac3" listed with canPassthrough false shows the
                // negative text in the muted colour.
                InfoLine("音频 HDMI 直通", if ("ac3" in capabilities.digitalAudioCodecs && canPassthrough) "支持" else "不支持", if ("ac3" in capabilities.digitalAudioCodecs && canPassthrough) HDSkyCyan else HDSkyMuted)
                InfoLine("音频 E-AC3直通", if ("eac3" in capabilities.digitalAudioCodecs && canPassthrough) "支持" else "不支持", if ("eac3" in capabilities.digitalAudioCodecs && canPassthrough) HDSkyCyan else HDSkyMuted)
                InfoLine("输出链路", audioOutputMode, if (canPassthrough) HDSkyCyan else HDSkyText)
                // Only the first audio stream is read, and zero or negative channel counts are
                // dropped so the row shows the placeholder.
                InfoLine("声道", source.audioStreams.firstOrNull()?.channels?.takeIf { it > 0 }?.toString() ?: "")
                HorizontalDivider(color = HDSkyLine)
            }
        }
    }
}

@Composable
internal fun SettingSlider(title: String, value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, onValueChange: (Float) -> Unit) {
    Column {
        Text(title, color = HDSkyText, fontSize = 13.sp)
        Slider(value = value, onValueChange = onValueChange, valueRange = range, steps = steps)
    }
}

@Composable
internal fun SettingSwitch(title: String, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = HDSkyText, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

@Composable
private fun InfoLine(label: String, value: String, color: Color = HDSkyText) {
    androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = HDSkyMuted, fontSize = 12.sp, modifier = Modifier.weight(0.36f))
        Text(value.ifBlank { "未知" }, color = color, fontSize = 12.sp, modifier = Modifier.weight(0.64f))
    }
}

/**
 * 12,000,000 gives "12.0 Mbps". Values from 1 to 999,999 are integer-divided, so 640,500 gives
 * "640 Kbps". Zero or negative gives the unknown text.
 */
private fun formatBitrate(bitrate: Int): String = when {
    bitrate >= 1_000_000 -> "%.1f Mbps".format(bitrate / 1_000_000f)
    bitrate > 0 -> "${bitrate / 1_000} Kbps"
    else -> "未知"
}

/**
 * Like formatBitrate but with two decimals, so 2,500,000 gives "2.50 Mbps". 999,999 still
 * truncates to "999 Kbps". Zero or negative means no measurement yet.
 */
private fun formatLongBitrate(bitrate: Long): String = when {
    bitrate >= 1_000_000L -> "%.2f Mbps".format(bitrate / 1_000_000f)
    bitrate > 0L -> "${bitrate / 1_000} Kbps"
    else -> "等待数据"
}

/**
 * Zero or negative means no startup event was recorded yet, so the waiting text is shown. 1234
 * gives "1234 ms".
 */
private fun formatStartupMs(value: Long): String = value.takeIf { it > 0L }?.let { "$it ms" } ?: "等待事件"

/**
 * Both sides must be positive, so 1920 and 1080 give "1920×1080". Any other input gives an empty
 * string, which InfoLine turns into its placeholder.
 */
private fun resolutionLabel(width: Int, height: Int): String = if (width > 0 && height > 0) "${width}×$height" else ""

/** 23.976 gives "23.976 fps", 24.0 gives "24 fps". */
private fun Float.formatFps(): String = if (this <= 0f) "" else "${"%.3f".format(java.util.Locale.ROOT, this).trimEnd('0').trimEnd('.')} fps"
