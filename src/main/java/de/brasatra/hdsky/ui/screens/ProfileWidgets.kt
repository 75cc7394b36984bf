/*
 * Provides the Profile list's shared building blocks: a rounded card container, a section heading,
 * a divider, and row variants that all funnel into two private layouts, ProfileRow for status rows
 * and ProfileSwitchRow for toggles. The public rows choose only texts, icons and the status
 * colour, so layout changes belong in those two functions. LogoutTarget and LogoutAction carry a
 * logout request through a MutableState that the caller owns. MiniAppPreferenceCard bundles the
 * floating panel's opacity slider with the system overlay button.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

/** Which session a logout confirmation ends. */
enum class LogoutTarget { PORTAL, EMBY }

/** Row click that asks to disconnect Emby; the confirmation dialog reads the target. */
internal class LogoutAction(
    private val logoutTarget: MutableState<LogoutTarget?>,
) : () -> Unit {
    override fun invoke() {
        // This action always requests the Emby session and never sets PORTAL.
        logoutTarget.value = LogoutTarget.EMBY
    }
}

@Composable
fun ProfileGroupCard(content: @Composable ColumnScope.() -> Unit) {
    // Full width with 22 dp rounded corners on the panel colour; the column adds no padding, so
    // each row supplies its own.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = HDSkyPanel,
    ) {
        Column(content = content)
    }
}

@Composable
fun ProfileSectionHeading(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The 4 dp side padding is chained after the caller's modifier, so padding passed in by the
    // caller applies outside it.
    Column(modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(subtitle, color = HDSkyMuted, fontSize = 12.sp)
    }
}

@Composable
fun ProfileRowDivider() {
    // Inset 16 dp on each side to line up with the rows' content padding, drawn at half the line
    // colour's alpha.
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = HDSkyLine.copy(alpha = 0.5f))
}

/** Row with a status label; [onClick] null leaves it without an action. */
@Composable
fun ProfileActionRow(
    icon: ImageVector,
    title: String,
    detail: String,
    status: String,
    danger: Boolean = false,
    onClick: (() -> Unit)?,
) {
    // danger only swaps the status colour from HDSkyCyan to HDSkyDanger.
    ProfileRow(icon, title, detail, status, if (danger) HDSkyDanger else HDSkyCyan, onClick)
}

/** The same row shape with the update section's wording. */
@Composable
fun ProfileActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    trailingText: String,
    onClick: () -> Unit,
) {
    // This overload has no danger flag and a non-null onClick, so its status is always cyan and
    // the row always clickable; a call naming subtitle and trailingText selects it, while detail
    // and status select the other.
    ProfileRow(icon, title, subtitle, trailingText, HDSkyCyan, onClick)
}

@Composable
fun ProfileInfoRow(icon: ImageVector, title: String, detail: String, status: String) {
    // Info rows are never clickable and show their status in the muted colour.
    ProfileRow(icon, title, detail, status, HDSkyMuted, null)
}

@Composable
private fun ProfileRow(
    icon: ImageVector,
    title: String,
    detail: String,
    status: String,
    statusColor: androidx.compose.ui.graphics.Color,
    onClick: (() -> Unit)?,
) {
    // clickable is added only for a non-null onClick, and before the padding, so the touch area
    // and ripple cover the whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is always cyan; statusColor tints only the trailing status text.
        Icon(icon, contentDescription = null, tint = HDSkyCyan, modifier = Modifier.size(22.dp))
        // weight(1f) lets title and detail take all the width between the icon and the status,
        // pushing the status to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = HDSkyText, fontWeight = FontWeight.Medium)
            Text(detail, color = HDSkyMuted, fontSize = 12.sp)
        }
        Text(status, color = statusColor, fontSize = 13.sp)
    }
}

@Composable
private fun ProfileSwitchRow(
    icon: ImageVector,
    title: String,
    detail: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Same layout as ProfileRow, with a Switch in place of the status text and no row-level click,
    // so only the switch itself toggles.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = HDSkyCyan, modifier = Modifier.size(22.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = HDSkyText, fontWeight = FontWeight.Medium)
            Text(detail, color = HDSkyMuted, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun ProfileEmbyMusicRow(enabled: Boolean, onEnabledChange: (Boolean) -> Unit) {
    // The detail line follows the current value, e.g. enabled = false shows the video-only text.
    ProfileSwitchRow(
        Icons.Outlined.LibraryMusic,
        "Emby 音乐库",
        if (enabled) "影音页显示音乐库" else "影音页只显示视频",
        enabled,
        onEnabledChange,
    )
}

@Composable
fun ProfileGameAudioRow(enabled: Boolean, onEnabledChange: (Boolean) -> Unit) {
    // Same pattern: the detail text switches with enabled.
    ProfileSwitchRow(
        Icons.Outlined.RecordVoiceOver,
        "游戏语音",
        if (enabled) "轮到你时和开奖时播放语音提示" else "游戏中不播放语音",
        enabled,
        onEnabledChange,
    )
}

@Composable
fun SecurityNotice() {
    // Side and bottom padding only, leaving the space above to whatever precedes it in the card.
    Text(
        "请勿向任何人透露验证码；兑换、转赠和设备登录都需要在本机再次确认。",
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        color = HDSkyMuted,
        fontSize = 12.sp,
    )
}

/** Mini app opacity and the system overlay entry. */
@Composable
fun MiniAppPreferenceCard(
    miniAppOpacity: Float,
    onMiniAppOpacityChange: (Float) -> Unit,
    systemOverlayAllowed: Boolean,
    onEnableSystemOverlay: () -> Unit,
) {
    ProfileGroupCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("悬浮小程序", color = HDSkyText, fontWeight = FontWeight.Bold)
            // The percentage truncates, e.g. an opacity of 0.456f shows 45%.
            Text("面板透明度 ${(miniAppOpacity * 100).toInt()}%", color = HDSkyMuted, fontSize = 12.sp)
            // The range floors opacity at 0.45, so the panel can be at most 55 percent transparent
            // here; values reach the callback unrounded.
            Slider(
                value = miniAppOpacity,
                onValueChange = onMiniAppOpacityChange,
                valueRange = 0.45f..1f,
            )
            // One callback serves both states; only the label changes with systemOverlayAllowed.
            TextButton(onClick = onEnableSystemOverlay, modifier = Modifier.fillMaxWidth()) {
                Text(if (systemOverlayAllowed) "启动系统悬浮窗" else "开启悬浮窗权限", color = HDSkyCyan)
            }
            Text("系统悬浮窗可在其他应用上方继续聊天和游戏。", color = HDSkyMuted, fontSize = 12.sp)
        }
    }
}
