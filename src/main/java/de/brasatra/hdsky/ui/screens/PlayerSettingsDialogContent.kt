/*
 * Shows a scrollable dialog body for editing player and subtitle preferences held in the caller's
 * draft state. Each slider or switch writes the change back into the draft as a fresh copy of the
 * preferences with one field replaced, which triggers recomposition and updates the labels.
 * Nothing is handed back to the caller until Save passes the current draft to onSave and then
 * dismisses. Cancel and the external-subtitle action only dismiss, and neither calls onSave.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The caller owns the draft and its starting value. When onLoadExternalSubtitle is null, the
 * external-subtitle button is omitted.
 */
@Composable
internal fun PlayerSettingsDialogContent(
    draft: MutableState<EmbyPlayerPreferences>,
    onLoadExternalSubtitle: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (EmbyPlayerPreferences) -> Unit,
) {
    // Slider values are rounded: a snapped 300 can arrive as 299.9995.
    // The height cap plus vertical scrolling keeps the full settings list reachable on short
    // screens instead of clipping it.
    Column(
        modifier = Modifier
            .padding(18.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("播放与字幕设置", color = HDSkyText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // Each label includes the current field value, so it tracks the draft as the slider moves.
        // The Int field is widened to Float for the slider, and the result is rounded back to Int.
        SettingSlider("字幕字号 ${draft.value.subtitleScale}", draft.value.subtitleScale.toFloat(), 30f..75f, 8,
            { value -> draft.value = draft.value.copy(subtitleScale = value.roundToInt()) })
        SettingSlider("字幕位置 ${draft.value.subtitleMargin}", draft.value.subtitleMargin.toFloat(), -100f..300f, 15,
            { value -> draft.value = draft.value.copy(subtitleMargin = value.roundToInt()) })
        // Delays are stored as Long, so the slider value is rounded with roundToLong rather than
        // roundToInt.
        SettingSlider("字幕延迟 ${draft.value.subtitleDelayMs} ms", draft.value.subtitleDelayMs.toFloat(), -10000f..10000f, 39,
            { value -> draft.value = draft.value.copy(subtitleDelayMs = value.roundToLong()) })
        SettingSwitch("字幕半透明背景", draft.value.subtitleBackground) { value ->
            draft.value = draft.value.copy(subtitleBackground = value)
        }
        SettingSwitch("HDR 字幕亮度自动调节", draft.value.hdrSubtitleAutomatic) { value ->
            draft.value = draft.value.copy(hdrSubtitleAutomatic = value)
        }
        // The manual gain slider appears only while automatic HDR brightness is off. Switching
        // automatic back on hides the slider but keeps the last gain in the draft.
        if (!draft.value.hdrSubtitleAutomatic) {
            // Gain stays a Float and is never rounded. The label formats it to one decimal, so a
            // stored 1.37 shows as 1.4.
            SettingSlider(
                "HDR 字幕亮度 %.1f 倍".format(draft.value.hdrSubtitleGain),
                draft.value.hdrSubtitleGain,
                1f..3f,
                19,
            ) { value ->
                draft.value = draft.value.copy(hdrSubtitleGain = value)
            }
        }
        Text(
            "适用于 Android 14 及以上的 HDR 屏幕和 Media3 HDR 播放；1 倍保持原亮度，实际增亮受屏幕限制。",
            color = HDSkyMuted,
            fontSize = 11.sp,
        )
        SettingSlider("音频延迟 ${draft.value.audioDelayMs} ms", draft.value.audioDelayMs.toFloat(), -5000f..5000f, 99,
            { value -> draft.value = draft.value.copy(audioDelayMs = value.roundToLong()) })
        SettingSwitch("匹配影片帧率（设备支持时）", draft.value.matchContentFrameRate) { value ->
            draft.value = draft.value.copy(matchContentFrameRate = value)
        }
        SettingSwitch("自动跳过片头", draft.value.autoSkipIntro) { value ->
            draft.value = draft.value.copy(autoSkipIntro = value)
        }
        SettingSwitch("剧集自动播放下一集", draft.value.autoNextEpisode) { value ->
            draft.value = draft.value.copy(autoNextEpisode = value)
        }
        if (onLoadExternalSubtitle != null) {
            // The subtitle is loaded first and the dialog is closed afterwards, without calling
            // onSave. Any unsaved draft edits are therefore not passed back through this path.
            TextButton({
                onLoadExternalSubtitle()
                onDismiss()
            }) { Text("载入外部字幕", color = HDSkyCyan) }
        }
        Text("轨道切换即时生效；此面板的设置在保存后应用，取消不修改。", color = HDSkyMuted, fontSize = 11.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel only dismisses, and edits made to the draft are never given to onSave.
            TextButton(onDismiss) { Text("取消", color = HDSkyMuted) }
            // onSave receives the draft before onDismiss runs, so the caller gets the values
            // before the dialog closes.
            Button(
                onClick = {
                    onSave(draft.value)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
            ) {
                // The label is black text on the cyan button container set just above.
                Text("保存", color = Color.Black, fontWeight = FontWeight.Bold)
            }
        }
    }
}
