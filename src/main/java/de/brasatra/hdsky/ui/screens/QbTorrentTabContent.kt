/*
 * Renders the body of a qBittorrent torrent detail sheet as one LazyColumn whose items depend on
 * the selected tab: info with option switches, trackers, connected peers, or files. It sends no
 * requests itself; every edit, toggle, task action and refresh goes to the caller's callbacks, and
 * the shown values change only when new details are passed in. Rename, save path, category, and
 * tracker add or edit all share one prompt state, opened through ask and drawn as a single
 * AlertDialog after the list. The files tab keeps its own selection of file indexes for bulk
 * priority changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentDetails
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.formatDownloadAddedAt
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import java.util.Locale

/** Body of the qBittorrent detail sheet for the selected tab. */
@Composable
fun QbTorrentTabContent(
    details: QbTorrentDetails,
    selected: QbTorrentDetailTab,
    loading: Boolean,
    onRefresh: () -> Unit,
    onSetOption: (QbTorrentOption, Boolean) -> Unit,
    onInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetFilePriority: (List<Int>, Int) -> Unit,
    onAddTracker: (String) -> Unit,
    onEditTracker: (String, String) -> Unit,
    onRemoveTracker: (String) -> Unit,
    onTaskAction: (DownloaderTaskAction) -> Unit,
) {
    // One text prompt serves rename, location, category and tracker add/edit.
    var prompt by remember { mutableStateOf<Pair<String, (String) -> Unit>?>(null) }
    // Holds the prompt's field text separately from prompt, so the text can change while the title
    // and callback stay fixed.
    var promptText by remember { mutableStateOf("") }
    // Opens the shared dialog: the field is reset to initial, so text from an earlier prompt never
    // carries over, and done later receives the confirmed text.
    fun ask(title: String, initial: String, done: (String) -> Unit) {
        promptText = initial
        prompt = title to done
    }
    // Each tab emits its own items into this one list, so switching tabs replaces the list
    // content.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (selected) {
            QbTorrentDetailTab.INFO -> {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = { onTaskAction(DownloaderTaskAction.START) }) { Text("开始") }
                        OutlinedButton(onClick = { onTaskAction(DownloaderTaskAction.PAUSE) }) { Text("暂停") }
                        OutlinedButton(onClick = { onTaskAction(DownloaderTaskAction.REANNOUNCE) }) { Text("汇报") }
                        OutlinedButton(onClick = { onTaskAction(DownloaderTaskAction.RECHECK) }) { Text("校验") }
                        // Refresh is disabled while loading; the four task buttons stay enabled
                        // regardless.
                        IconButton(onClick = onRefresh, enabled = !loading) { RefreshDetailIcon() }
                    }
                }
                // Editable rows open the prompt pre-filled with the current value and wrap the
                // confirmed text in the matching command, e.g. confirming "  new name " sends
                // Rename("new name") after trimming.
                item { InfoRow("名称", details.name) { ask("重命名", details.name) { onInfoAction(QbTorrentInfoCommand.Rename(it)) } } }
                item { InfoRow("保存路径", details.savePath) { ask("更改保存路径", details.savePath) { onInfoAction(QbTorrentInfoCommand.SetLocation(it)) } } }
                // A blank category displays a placeholder, but the prompt starts from the actual
                // blank value, not from the placeholder text.
                item { InfoRow("分类", details.category.ifBlank { "无" }) { ask("更改分类", details.category) { onInfoAction(QbTorrentInfoCommand.SetCategory(it)) } } }
                // Hash and magnet link are copy rows; the magnet row is left out entirely when the
                // URI is blank.
                item { CopyRow("Hash", details.hash) }
                if (details.magnetUri.isNotBlank()) item { CopyRow("磁力链接", details.magnetUri) }
                item { InfoRow("状态", details.state) }
                item { InfoRow("标签", details.tags.ifBlank { "无标签" }) }
                item { InfoRow("大小", formatDownloadBytes(details.totalSize)) }
                // Pieces read as have/total times the formatted piece size, e.g. 120/400 × the
                // size of one piece.
                item { InfoRow("区块", "${details.piecesHave}/${details.piecesNum} × ${formatDownloadBytes(details.pieceSize)}") }
                // Locale.US fixes the decimal point, so a ratio of 1.5 shows 1.50 whatever the
                // device locale.
                item { InfoRow("分享率", String.format(Locale.US, "%.2f", details.shareRatio)) }
                // Each side reads as connected(total), e.g. 3(20) / 1(5).
                item { InfoRow("做种/下载", "${details.seeds}(${details.seedsTotal}) / ${details.peers}(${details.peersTotal})") }
                item { InfoRow("已上传/已下载", "${formatDownloadBytes(details.uploaded)} / ${formatDownloadBytes(details.downloaded)}") }
                item { InfoRow("添加时间", formatDownloadAddedAt(details.additionDate)) }
                // A completion date of zero or less leaves out the completion row.
                if (details.completionDate > 0) item { InfoRow("完成时间", formatDownloadAddedAt(details.completionDate)) }
                item { InfoRow("私有种子", if (details.isPrivate) "是" else "否") }
                if (details.comment.isNotBlank()) item { CommentRow(details.comment) }
                item { Divider() }
                // One switch per QbTorrentOption entry; an option missing from details.options
                // does not equal true, so its switch shows off.
                items(QbTorrentOption.entries) { option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(option.label, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 13.sp)
                        // Each toggle reports the option and its new value; the switch reflects
                        // details.options, so it moves only once new details arrive.
                        Switch(checked = details.options[option] == true, onCheckedChange = { onSetOption(option, it) })
                    }
                }
            }
            QbTorrentDetailTab.TRACKERS -> {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${details.trackers.size} 个 Tracker", modifier = Modifier.weight(1f), color = HDSkyMuted, fontSize = 12.sp)
                        // Adding opens an empty prompt; the confirmed text, trimmed at its ends
                        // only, reaches onAddTracker as one string with any inner line breaks
                        // kept.
                        IconButton(onClick = { ask("添加 Tracker（每行一个）", "") { onAddTracker(it) } }) { AddTrackerIcon() }
                        IconButton(onClick = onRefresh, enabled = !loading) { RefreshTrackerIcon() }
                    }
                }
                // Trackers are keyed by URL, so URLs must be unique within the list, since lazy
                // lists reject duplicate keys.
                items(details.trackers, key = { it.url }) { tracker ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(tracker.url, color = HDSkyText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The tracker message is appended only when non-blank, e.g. an empty
                            // message ends the line at the completed count.
                            Text(
                                "${tracker.statusLabel} · 做种 ${tracker.seeds} · 下载 ${tracker.leeches} · 完成 ${tracker.downloaded}" +
                                    tracker.message.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                                color = HDSkyMuted, fontSize = 11.sp,
                            )
                        }
                        // Edit and remove appear only for editable trackers; editing passes both
                        // the old URL and the new trimmed text.
                        if (tracker.editable) {
                            IconButton(onClick = { ask("编辑 Tracker", tracker.url) { onEditTracker(tracker.url, it) } }) { EditIcon() }
                            IconButton(onClick = { onRemoveTracker(tracker.url) }) { DeleteIcon() }
                        }
                    }
                }
            }
            QbTorrentDetailTab.PEERS -> {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${details.connectedPeers.size} 个连接用户", modifier = Modifier.weight(1f), color = HDSkyMuted, fontSize = 12.sp)
                        IconButton(onClick = onRefresh, enabled = !loading) { RefreshConnectedUserIcon() }
                    }
                }
                // The empty-state text is an extra item, and is skipped when any peer is present.
                if (details.connectedPeers.isEmpty()) item { Text("暂无连接用户", color = HDSkyMuted) }
                // Peers are keyed by address, which must therefore be unique.
                items(details.connectedPeers, key = { it.address }) { peer ->
                    Column {
                        Text("${peer.address} · ${peer.client}", color = HDSkyText, fontSize = 12.sp)
                        // Progress truncates to a whole percent, e.g. 0.999 shows 99%.
                        Text(
                            "${(peer.progress * 100).toInt()}% · ↓${formatDownloadRate(peer.downloadSpeed)} ↑${formatDownloadRate(peer.uploadSpeed)} · ${peer.flags}",
                            color = HDSkyMuted, fontSize = 11.sp,
                        )
                    }
                }
            }
            // The whole file list is one lazy item, so every file row composes at once rather than
            // lazily.
            QbTorrentDetailTab.FILES -> item { FilesTab(details, onSetFilePriority) }
        }
    }
    // The dialog shows whenever prompt is set; confirming is disabled for blank text and passes
    // the trimmed text to done before closing, while dismissing or cancelling clears the prompt
    // without calling done.
    prompt?.let { (title, done) ->
        AlertDialog(
            onDismissRequest = { prompt = null },
            confirmButton = {
                Button(enabled = promptText.isNotBlank(), onClick = { done(promptText.trim()); prompt = null }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { prompt = null }) { Text("取消") } },
            title = { Text(title) },
            text = { OutlinedTextField(promptText, { promptText = it }, Modifier.fillMaxWidth()) },
        )
    }
}

@Composable
private fun FilesTab(details: QbTorrentDetails, onSetFilePriority: (List<Int>, Int) -> Unit) {
    // The selection holds file indexes and is remembered per torrent hash, so details for another
    // torrent start with nothing chosen.
    var chosen by remember(details.hash) { mutableStateOf(setOf<Int>()) }
    var menuOpen by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已选 ${chosen.size} / ${details.files.size}", modifier = Modifier.weight(1f), color = HDSkyMuted, fontSize = 12.sp)
            Column {
                // The priority menu can open only while at least one file is chosen.
                TextButton(enabled = chosen.isNotEmpty(), onClick = { menuOpen = true }) { ChangePriorityText() }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Picking an entry closes the menu, sends every chosen index with that
                    // priority code, and then clears the selection, e.g. files 2 and 5 with the
                    // third entry send [2, 5] and 6.
                    listOf(0 to "不下载", 1 to "正常", 6 to "高", 7 to "最高").forEach { (priority, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            menuOpen = false
                            onSetFilePriority(chosen.toList(), priority)
                            chosen = emptySet()
                        })
                    }
                }
            }
        }
        details.files.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking adds the file's index to the set and unchecking removes it; adding an
                // index already present changes nothing.
                Checkbox(checked = file.index in chosen, onCheckedChange = { chosen = if (it) chosen + file.index else chosen - file.index })
                Column(Modifier.weight(1f)) {
                    Text(file.name, color = HDSkyText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Progress truncates as in the peer list, and the priority code is turned into
                    // a label by filePriorityLabel.
                    Text(
                        "${formatDownloadBytes(file.size)} · ${(file.progress * 100).toInt()}% · ${filePriorityLabel(file.priority)}",
                        color = HDSkyMuted, fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Maps the same four codes the menu offers; any other code, such as 4, shows as a generic label
 * followed by the number.
 */
private fun filePriorityLabel(priority: Int): String = when (priority) {
    0 -> "不下载"
    1 -> "正常"
    6 -> "高"
    7 -> "最高"
    else -> "优先级 $priority"
}

@Composable
private fun InfoRow(label: String, value: String, onEdit: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HDSkyMuted, fontSize = 12.sp, modifier = Modifier.padding(end = 10.dp))
        Text(value, color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        // The edit button appears only when onEdit is given, so read-only rows leave the whole
        // width to the value.
        if (onEdit != null) IconButton(onClick = onEdit) { EditIcon() }
    }
}

@Composable
private fun CopyRow(label: String, value: String) {
    val clipboard = LocalClipboardManager.current
    // The whole row is the copy target, and the full value is copied even though the display is
    // cut to one line.
    Row(modifier = Modifier.fillMaxWidth().clickable { clipboard.setText(AnnotatedString(value)) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HDSkyMuted, fontSize = 12.sp, modifier = Modifier.padding(end = 10.dp))
        Text(value, color = HDSkyText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        CopyableRowIcon(label)
    }
}

@Composable
private fun CommentRow(comment: String) {
    val isUrl = comment.startsWith("http://") || comment.startsWith("https://")
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // Links open through the URI handler, and any exception from it is caught and dropped,
            // so a failed open does nothing; other comments are copied to the clipboard instead.
            if (isUrl) runCatching { uriHandler.openUri(comment) } else clipboard.setText(AnnotatedString(comment))
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("注释", color = HDSkyMuted, fontSize = 12.sp, modifier = Modifier.padding(end = 10.dp))
        // The comment text has no line limit, and cyan marks it as a link.
        Text(comment, color = if (isUrl) HDSkyCyan else HDSkyText, fontSize = 12.sp, modifier = Modifier.weight(1f))
        DetailLinkRowIcon(isUrl)
    }
}
