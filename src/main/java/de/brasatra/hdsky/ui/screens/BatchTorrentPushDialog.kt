/*
 * Renders the body of a dialog that pushes several torrents to one downloader at once. Every form
 * value lives in a MutableState owned by the caller, and this composable only reads and writes
 * those values, so the caller keeps and resets them. Picking a menu entry writes only
 * selectedServerId, and the caller must turn that id back into selectedServer before the button
 * label, the Transmission note and the push button change. Pressing push passes the raw field
 * texts to onPush; any parsing happens elsewhere, and errors come back through validationError.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * The torrents are used only for the heading count and the title preview and are not passed to
 * onPush, so the caller must pair the push with its own list. The pushing flag disables both
 * buttons.
 */
@Composable
internal fun BatchTorrentPushDialogContent(
    torrents: List<SiteTorrent>,
    servers: List<DownloaderServer>,
    savePath: MutableState<String>,
    category: MutableState<String>,
    tags: MutableState<String>,
    selectedServer: DownloaderServer?,
    menuExpanded: MutableState<Boolean>,
    selectedServerId: MutableState<String>,
    downloadLimit: MutableState<String>,
    uploadLimit: MutableState<String>,
    paused: MutableState<Boolean>,
    validationError: MutableState<String>,
    pushing: Boolean,
    onDismiss: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
) {
    // The column scrolls because the title preview plus the full form can be taller than the
    // dialog.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("批量推送（${torrents.size} 个种子）", color = HDSkyText, fontSize = 23.sp)
        // Only the first four titles are listed; the rest are summarized below
        torrents.take(4).forEach { torrent ->
            Text("• ${torrent.title}", color = HDSkyMuted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // For example, with 7 torrents the four titles above are shown and this line reports 7 - 4
        // = 3 more.
        if (torrents.size > 4) {
            Text("另有 ${torrents.size - 4} 个种子未展开", color = HDSkyMuted, fontSize = 11.sp)
        }
        // With no servers every input is hidden, but the button row below still renders and
        // follows selectedServer as usual.
        if (servers.isEmpty()) {
            Text("还没有配置下载器，请先到下载器页面添加 qBittorrent 或 Transmission。", color = HDSkyDanger)
        } else {
            Box {
                // orEmpty leaves the button label blank while no server is resolved.
                OutlinedButton(onClick = { menuExpanded.value = true }, Modifier.fillMaxWidth()) { Text(selectedServer?.name.orEmpty()) }
                DropdownMenu(menuExpanded.value, { menuExpanded.value = false }) {
                    // Tapping an entry writes only the id and closes the menu; the visible label
                    // waits for the caller to pass a new selectedServer.
                    servers.forEach { server ->
                        TextButton({ selectedServerId.value = server.id; menuExpanded.value = false }) { Text(server.name) }
                    }
                }
            }
            OutlinedTextField(
                savePath.value,
                { savePath.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("保存路径") },
                placeholder = { Text("留空使用下载器默认路径") },
                singleLine = true,
            )
            OutlinedTextField(
                category.value,
                { category.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("分类") },
                placeholder = { Text("可选") },
                singleLine = true,
            )
            OutlinedTextField(
                tags.value,
                { tags.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("标签") },
                placeholder = { Text("多个标签用逗号分隔") },
                singleLine = true,
            )
            // Both limits are free text with no numeric check here; they reach TorrentPushOptions
            // exactly as typed.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(downloadLimit.value, { downloadLimit.value = it }, Modifier.weight(1f), label = { Text("下载限速") }, singleLine = true)
                OutlinedTextField(uploadLimit.value, { uploadLimit.value = it }, Modifier.weight(1f), label = { Text("上传限速") }, singleLine = true)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("添加后暂停", Modifier.weight(1f), color = HDSkyText)
                Switch(paused.value, { paused.value = it })
            }
            // The note appears only for Transmission servers, where category and tags both end up
            // as labels.
            if (selectedServer?.kind == DownloaderKind.TRANSMISSION) {
                Text("Transmission 会将分类和标签统一保存为 labels。", color = HDSkyMuted, fontSize = 11.sp)
            }
        }
        // takeIf with isNotBlank treats an empty or whitespace-only message as no error.
        val validation = validationError.value.takeIf { it.isNotBlank() }
        if (validation != null) {
            Text(validation, color = HDSkyDanger, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Cancel is disabled during a push so the dialog cannot be dismissed partway through.
            TextButton(onDismiss, enabled = !pushing) { Text("取消") }
            Button(
                onClick = {
                    val server = selectedServer
                    if (server != null) {
                        // The button is already disabled when no server is selected, so the local
                        // copy and null check mainly allow the smart cast. The options follow the
                        // constructor order: save path, category, tags, download limit, upload
                        // limit, paused.
                        onPush(
                            server,
                            TorrentPushOptions(savePath.value, category.value, tags.value, downloadLimit.value, uploadLimit.value, paused.value),
                        )
                    }
                },
                enabled = selectedServer != null && !pushing,
            ) { Text(if (pushing) "推送中" else "推送") }
        }
    }
}
