/*
 * Renders the downloader home list: a header, then either an empty-state card or one card per
 * configured server, then a fixed footer note. DownloaderHomeScreen only reads DownloaderUiState
 * and holds no state itself; every user action goes back up through its callbacks, which receive a
 * server id where one applies. Each server card keeps its own menu and confirmation flags, so a
 * delete runs from the menu item to a dialog and only then to onDeleteServer. Raw speeds, byte
 * counts and limits are turned into text with formatDownloadRate and formatDownloadBytes, while
 * zero or negative limits and free space get fixed fallback labels.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill

/**
 * The callbacks are passed unchanged to the header and cards, so the caller decides what refresh,
 * analytics toggling, add, open and delete do. On recomposition every item reads the current state
 * again.
 */
@Composable
fun DownloaderHomeScreen(
    state: DownloaderUiState,
    onRefresh: () -> Unit,
    onToggleAnalytics: () -> Unit,
    onOpenCloudDownloaderManager: () -> Unit,
    onOpenAddServer: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDeleteServer: (String) -> Unit,
) {
    // The top padding is zero so the header sits flush with the list's top edge, and the 14dp
    // spacing also separates the footer from the last card.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 0.dp,
            end = 16.dp,
            bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            DownloaderHeader(
                state = state,
                onRefresh = onRefresh,
                onToggleAnalytics = onToggleAnalytics,
                onOpenCloudDownloaderManager = onOpenCloudDownloaderManager,
                onOpenAddServer = onOpenAddServer,
            )
        }
        // The header and the footer are emitted in both branches; only the middle part switches
        // between the empty card and the server cards.
        if (state.servers.isEmpty()) {
            item {
                EmptyDownloaderCard(onAdd = onOpenAddServer)
            }
        } else {
            // The key is the id unless it is blank, in which case it falls back to kind, url and
            // name joined by underscores. For example, a blank id with name "home" becomes
            // "<kind>_<url>_home". LazyColumn needs these keys to be unique, and stable keys keep
            // each card's remembered menu and dialog state with the same server when the list
            // changes.
            items(state.servers, key = { it.id.ifBlank { "${it.kind}_${it.url}_${it.name}" } }) { server ->
                DownloaderServerCard(
                    server = server,
                    showAnalytics = state.showAnalytics,
                    onOpenDetail = onOpenDetail,
                    onDeleteServer = onDeleteServer,
                )
            }
        }
        // This note is always the last item, after the cards or the empty card. It names the two
        // supported downloaders.
        item {
            Text(
                text = "HDSky 下载管理首页位于“设置 - 下载器”。当前仅支持 qBittorrent 和 Transmission。",
                color = HDSkyMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Shown only when the server list is empty. Its button calls the same onOpenAddServer callback
 * that the screen also passes to the header.
 */
@Composable
private fun EmptyDownloaderCard(onAdd: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.Storage,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = HDSkyCyan,
            )
            Text(
                text = "还没有下载器",
                color = HDSkyText,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "添加一个 qBittorrent 或 Transmission 服务器开始使用。",
                color = HDSkyMuted,
                fontSize = 13.sp,
            )
            // The button content is laid out as a row, so the 8dp spacer separates the icon from
            // the label.
            Button(onClick = onAdd) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "添加服务器")
            }
        }
    }
}

/**
 * The whole card opens the detail view for server.id. The settings icon opens a menu whose only
 * entry raises a confirmation dialog, and only the dialog's confirm button calls onDeleteServer.
 */
@Composable
private fun DownloaderServerCard(
    server: DownloaderServer,
    showAnalytics: Boolean,
    onOpenDetail: (String) -> Unit,
    onDeleteServer: (String) -> Unit,
) {
    // Both flags are plain remember state inside a lazy item, so they are reset when the card
    // leaves composition, for example when it scrolls far out of view.
    var menuExpanded by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenDetail(server.id) },
        shape = RoundedCornerShape(22.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.75f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This row holds the logo, the text column, the speed column and the menu button.
            // weight(1f) gives the text column whatever width is left, so the speeds and the menu
            // keep their natural size.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DownloaderLogo(kind = server.kind)
                Spacer(modifier = Modifier.width(11.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = server.name,
                            color = HDSkyText,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Only the server marked as default gets the gold pill after its name.
                        if (server.isDefault) {
                            Spacer(modifier = Modifier.width(7.dp))
                            StatusPill(text = "默认", tint = HDSkyGold)
                        }
                    }
                    // When hideUrl is set, a fixed label replaces the address. The line is kept to
                    // one row and ends with an ellipsis when it is too long.
                    Text(
                        text = if (server.hideUrl) "服务器地址已隐藏" else server.url,
                        color = HDSkyMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // The connection pill switches both its text and its tint on
                        // server.connected: cyan for online, the danger colour for offline.
                        StatusPill(
                            text = if (server.connected) "在线" else "离线",
                            tint = if (server.connected) HDSkyCyan else HDSkyDanger,
                        )
                        StatusPill(text = server.group, tint = HDSkyCyan)
                        // The version pill is skipped for a blank version, but the group pill
                        // above is always emitted.
                        if (server.version.isNotBlank()) StatusPill(text = server.version, tint = HDSkyGold)
                    }
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    SpeedLine(icon = Icons.Filled.ArrowUpward, speed = server.stats.uploadSpeed, color = HDSkyCyan)
                    SpeedLine(icon = Icons.Filled.ArrowDownward, speed = server.stats.downloadSpeed, color = HDSkyDanger)
                }
                // The Box anchors the dropdown to the settings button so the menu opens next to
                // it.
                Box {
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = "下载器菜单",
                            tint = HDSkyMuted,
                        )
                    }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Choosing this item does not delete anything. It closes the menu and sets
                        // confirmDelete, which makes the dialog below appear.
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = {
                                menuExpanded = false
                                confirmDelete = true
                            },
                            leadingIcon = {
                                Icon(Icons.Filled.Delete, contentDescription = null)
                            },
                        )
                    }
                }
            }

            Divider(
                color = HDSkyLine.copy(alpha = 0.7f),
            )

            // showAnalytics comes from screen state, so toggling it shows or hides the analytics
            // panel on every card at once.
            if (showAnalytics) {
                DownloaderAnalyticsPanel(analytics = server.analytics)
            }

            ServerStatsGrid(server = server)

            // The error text appears only while the server is disconnected, so an error string
            // left over on a connected server stays hidden.
            if (!server.connected && server.error.isNotBlank()) {
                Text(
                    text = server.error,
                    color = HDSkyDanger,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

    if (confirmDelete) {
        // The dialog is composed outside the card's Surface but inside this composable, so each
        // card owns its own dialog. Confirm calls onDeleteServer first and then clears the flag.
        // The body text says only the locally saved configuration is removed and remote tasks are
        // untouched.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                onClick = {
                    onDeleteServer(server.id)
                    confirmDelete = false
                },
            ) {
                Text(text = "删除")
            }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "删除下载器？") },
            text = { Text(text = "将移除“${server.name}”在本机保存的配置，不会影响远端任务。") },
        )
    }
}

@Composable
private fun DownloaderLogo(kind: DownloaderKind) {
    // Only QBITTORRENT gets cyan and "qB"; every other kind falls through to gold and "T".
    val tint = if (kind == DownloaderKind.QBITTORRENT) HDSkyCyan else HDSkyGold
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.17f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (kind == DownloaderKind.QBITTORRENT) "qB" else "T",
            color = tint,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * The speed is shown only as text from formatDownloadRate, and the icon and colour passed in tell
 * upload from download.
 */
@Composable
private fun SpeedLine(
    icon: ImageVector,
    speed: Long,
    color: Color,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = color,
        )
        Text(
            text = formatDownloadRate(speed),
            color = HDSkyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Lays out nine stats in three rows of three fixed-width cells, with SpaceBetween pushing the
 * outer cells to the card edges.
 */
@Composable
private fun ServerStatsGrid(server: DownloaderServer) {
    val stats = server.stats
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            ServerStat(label = "种子总数", value = stats.torrentTotal.toString())
            ServerStat(label = "正在上传", value = stats.uploading.toString())
            ServerStat(label = "正在下载", value = stats.downloading.toString())
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            ServerStat(label = "正在做种", value = stats.seeding.toString())
            // Paused and queued share one cell as "paused/queued", so 3 paused and 1 queued shows
            // "3/1".
            ServerStat(label = "暂停/排队", value = "${stats.paused}/${stats.queued}")
            ServerStat(label = "错误状态", value = stats.errors.toString())
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            ServerStat(label = "上传限速", value = limitLabel(stats.uploadLimit))
            ServerStat(label = "下载限速", value = limitLabel(stats.downloadLimit))
            // Free space of zero or less is treated as not reported and shown as the "unknown"
            // label rather than "0".
            ServerStat(label = "剩余空间", value = if (stats.freeSpace > 0) formatDownloadBytes(stats.freeSpace) else "未知")
        }
    }
}

/**
 * The fixed 100dp width keeps the cells lined up in columns across all three rows. The value is
 * limited to one line with no ellipsis, so an overlong value is cut off.
 */
@Composable
private fun ServerStat(label: String, value: String) {
    Column(
        modifier = Modifier.width(100.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(text = label, color = HDSkyMuted, fontSize = 11.sp)
        Text(text = value, color = HDSkyText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Any limit of zero or less means no limit and shows "∞". For example, 0 and -1 both give "∞",
 * while a positive value is formatted as a rate.
 */
private fun limitLabel(value: Long): String {
    return when {
        value <= 0L -> "∞"
        else -> formatDownloadRate(value)
    }
}
