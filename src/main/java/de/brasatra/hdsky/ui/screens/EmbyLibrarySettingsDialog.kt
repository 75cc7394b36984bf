/*
 * Shows a modal dialog where the user hides, shows and reorders Emby libraries, but keeps no state
 * of its own. The caller passes in the current list of settings and gets each action back as a
 * callback keyed by library id. The caller must then pass in an updated list before any switch or
 * order change appears on screen. EmbyLibrarySettingsDialog draws the header, the visible count,
 * the list and the buttons, and hands each entry to LibrarySettingRow. LibrarySettingRow turns
 * switch flips and arrow taps into those callbacks, using the index and the first and last flags
 * that come from the deduplicated list.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun EmbyLibrarySettingsDialog(
    settings: List<EmbyLibrarySetting>,
    onVisibilityChange: (String, Boolean) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same callback as the Done button, so
    // there is no separate cancel path. Every change has already been sent through the callbacks
    // when it was made.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("媒体库显示设置", color = HDSkyText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("打开或隐藏媒体库，并用上下箭头调整横向媒体库的显示顺序。", color = HDSkyMuted, fontSize = 12.sp)
                // An empty list shows a hint to refresh Emby instead of the list, and the reset
                // button below is disabled for the same condition.
                if (settings.isNotEmpty()) {
                    // Counts over the raw settings list, so three settings with two visible show
                    // "已显示 2 / 3 个".
                    Text(
                        "已显示 ${settings.count { it.visible }} / ${settings.size} 个",
                        color = HDSkyCyan,
                        fontSize = 12.sp,
                    )
                    // The 420dp height cap makes the list scroll once its rows grow taller than
                    // that, which keeps the title and the buttons in view.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Duplicate library ids would break the lazy list keys
                        val distinctSettings = settings.distinctBy { it.library.id }
                        // The index from distinctSettings drives the shown number and the arrow
                        // limits. With three entries, index 0 disables the up arrow and index 2
                        // disables the down arrow. Keying rows by id lets Compose keep each row's
                        // identity when the order changes.
                        itemsIndexed(
                            items = distinctSettings,
                            key = { _, setting -> setting.library.id },
                        ) { index, setting ->
                            LibrarySettingRow(
                                setting = setting,
                                position = index,
                                isFirst = index == 0,
                                isLast = index == distinctSettings.lastIndex,
                                onVisibilityChange = onVisibilityChange,
                                onMoveUp = onMoveUp,
                                onMoveDown = onMoveDown,
                            )
                        }
                    }
                } else {
                    Text("媒体库列表为空，请先刷新 Emby。", color = HDSkyMuted, fontSize = 12.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The reset callback takes no id, so the caller decides what the default
                    // visibility and order are.
                    TextButton(
                        onClick = onReset,
                        enabled = settings.isNotEmpty(),
                    ) {
                        Text("恢复默认", maxLines = 1)
                    }
                    // Done only dismisses the dialog and saves nothing itself.
                    Button(
                        onClick = onDismiss,
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) {
                        Text("完成", maxLines = 1)
                    }
                }
            }
        }
    }
}

@Composable
private fun LibrarySettingRow(
    setting: EmbyLibrarySetting,
    position: Int,
    isFirst: Boolean,
    isLast: Boolean,
    onVisibilityChange: (String, Boolean) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
) {
    // Visible rows get the background colour at 50% alpha, while hidden rows get a faint black at
    // 16% alpha, so hidden libraries stand out as dimmed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (setting.visible) HDSkyBackground.copy(alpha = 0.50f) else Color.Black.copy(alpha = 0.16f),
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Converts the zero-based index to a one-based label, so index 0 shows "1".
        Text((position + 1).toString(), modifier = Modifier.width(22.dp), color = HDSkyMuted, fontSize = 12.sp)
        Text(
            setting.library.name,
            modifier = Modifier.weight(1f),
            color = HDSkyText,
            maxLines = 1,
        )
        // checked is bound to setting.visible, so the switch only moves once the caller passes
        // back a list with the new value.
        Switch(
            checked = setting.visible,
            onCheckedChange = { visible -> onVisibilityChange(setting.library.id, visible) },
            modifier = Modifier.size(width = 42.dp, height = 28.dp),
        )
        // The button is disabled on the first row, so onMoveUp never fires for the top entry, and
        // the HDSkyLine tint marks it as inactive.
        IconButton(onClick = { onMoveUp(setting.library.id) }, modifier = Modifier.size(36.dp), enabled = !isFirst) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowUp,
                contentDescription = "上移",
                tint = if (isFirst) HDSkyLine else HDSkyText,
            )
        }
        // Mirrors the up arrow: the button is disabled on the last row, so onMoveDown never fires
        // for the bottom entry.
        IconButton(onClick = { onMoveDown(setting.library.id) }, modifier = Modifier.size(36.dp), enabled = !isLast) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = "下移",
                tint = if (isLast) HDSkyLine else HDSkyText,
            )
        }
    }
}
