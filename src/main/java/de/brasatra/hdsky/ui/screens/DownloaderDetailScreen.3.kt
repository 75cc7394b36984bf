package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Toolbar for selection mode. The menu's open state belongs to the caller: menuExpanded is read,
 * and every open or close request goes through onMenuChange.
 */
@Composable
private fun SelectionToolbar(
    selectedCount: Int,
    uploadSpeed: Long,
    downloadSpeed: Long,
    menuExpanded: Boolean,
    onClose: () -> Unit,
    onMenuChange: (Boolean) -> Unit,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onReannounce: () -> Unit,
    onRecheck: () -> Unit,
    onEdit: (DownloaderTaskEditKind) -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClose) { CommunityIcon(kind = CommunityIconKind.Close, size = 21.dp) }
        Text(
            text = "已选 $selectedCount",
            color = HDSkyText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(12.dp))
        DetailSpeedLine(
            vector = Icons.Filled.ArrowUpward,
            speed = uploadSpeed,
            color = HDSkyCyan,
        )
        Spacer(modifier = Modifier.width(9.dp))
        DetailSpeedLine(
            vector = Icons.Filled.ArrowDownward,
            speed = downloadSpeed,
            color = HDSkyDanger,
        )
        // The weighted spacer takes all leftover width and pushes the overflow button to the end
        // of the row.
        Spacer(modifier = Modifier.weight(1f))
        // The Box anchors the DropdownMenu to the overflow button so the menu opens at that
        // button.
        Box {
            // Disabled when nothing is selected, so batch actions cannot be opened with zero
            // tasks.
            IconButton(
                onClick = { onMenuChange(true) },
                enabled = selectedCount > 0,
            ) { CommunityIcon(kind = CommunityIconKind.More, size = 20.dp) }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { onMenuChange(false) },
            ) {
                BatchActionMenuItem(
                    "开始/继续",
                    {
                        // The menu is closed through onMenuChange(false) before the action runs,
                        // so it is already dismissed when onStart is called.
                        onMenuChange(false)
                        onStart()
                    },
                    { CommunityIcon(kind = CommunityIconKind.Download, size = 17.dp) },
                )
                BatchActionMenuItem(
                    "暂停",
                    {
                        onMenuChange(false)
                        onPause()
                    },
                    { CommunityIcon(kind = CommunityIconKind.Stop, size = 17.dp) },
                )
                BatchActionMenuItem("重新汇报", {
                    onMenuChange(false)
                    onReannounce()
                })
                BatchActionMenuItem("重新校验", {
                    onMenuChange(false)
                    onRecheck()
                })
                // The edit items call only onEdit with their kind and do not call
                // onMenuChange(false) themselves.
                BatchActionMenuItem("更改路径", {
                    onEdit(DownloaderTaskEditKind.ChangePath)
                })
                BatchActionMenuItem("更改分类", {
                    onEdit(DownloaderTaskEditKind.ChangeCategory)
                })
                BatchActionMenuItem("编辑标签", {
                    onEdit(DownloaderTaskEditKind.EditTags)
                })
                BatchActionMenuItem("种子限速", {
                    onEdit(DownloaderTaskEditKind.SeedSpeedLimit)
                })
                Divider()
                // onDelete is passed as is, so this item also leaves the menu state to the caller.
                BatchActionMenuItem(
                    "删除选中",
                    onDelete,
                    {
                        CommunityIcon(
                            kind = CommunityIconKind.Delete,
                            size = 17.dp,
                            tint = HDSkyDanger,
                        )
                    },
                    true,
                )
            }
        }
    }
}
