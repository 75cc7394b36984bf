/*
 * Renders the form for pushing one torrent to a configured downloader and turns its input into a
 * call to onPush. Every field reads and writes a caller-held MutableState, so edits survive
 * recomposition and the caller sees them. Picking a menu entry changes only the stored server id.
 * The server that is shown and pushed to comes from the selectedServer parameter, so the caller
 * must resolve that id into a server. On push, both speed limits are checked through parseLimit
 * before the trimmed options are handed to onPush.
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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Scrollable body of the torrent push dialog. All form state is owned by the caller.
 */
@Composable
internal fun TorrentPushDialogContent(
    detail: SiteTorrentDetail,
    servers: List<DownloaderServer>,
    selectedServer: DownloaderServer?,
    selectedServerIdState: MutableState<String>,
    menuExpandedState: MutableState<Boolean>,
    savePathState: MutableState<String>,
    categoryState: MutableState<String>,
    tagsState: MutableState<String>,
    downloadLimitState: MutableState<String>,
    uploadLimitState: MutableState<String>,
    pausedState: MutableState<Boolean>,
    validationErrorState: MutableState<String>,
    pushing: Boolean,
    onDismiss: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
) {
    // Delegating to the caller's MutableState objects means each assignment below writes straight
    // into caller state and triggers recomposition there.
    var selectedServerId by selectedServerIdState
    var menuExpanded by menuExpandedState
    var savePath by savePathState
    var category by categoryState
    var tags by tagsState
    var downloadLimit by downloadLimitState
    var uploadLimit by uploadLimitState
    var paused by pausedState
    var validationError by validationErrorState

    // The form scrolls, so every field and the action row stay reachable when the content is
    // taller than the space the dialog gives it.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("推送到下载器", color = HDSkyText, fontSize = 23.sp)
        Text(detail.torrent.title, color = HDSkyMuted, fontSize = 12.sp, maxLines = 2)

        // With no servers, only this warning is shown and all form fields are skipped, but the
        // error text and button row below still render.
        if (servers.isEmpty()) {
            Text("还没有配置下载器，请先到下载器页面添加 qBittorrent 或 Transmission。", color = HDSkyDanger)
        } else {
            // The Box anchors the DropdownMenu to the button, so the menu opens at the button's
            // position.
            Box {
                OutlinedButton(onClick = { menuExpanded = !menuExpanded }, modifier = Modifier.fillMaxWidth()) {
                    // The label follows selectedServer, not selectedServerId, so it changes only
                    // after the caller maps the new id back to a server.
                    Text(selectedServer?.let { "${it.name}（${it.kind.label}）" } ?: "选择下载器")
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    // Each item stores just the server id and closes the menu; it does not touch
                    // the other fields.
                    servers.forEach { server ->
                        DropdownMenuItem(
                            text = { Text("${server.name}（${server.kind.label}）") },
                            onClick = {
                                selectedServerId = server.id
                                menuExpanded = false
                            },
                        )
                    }
                }
            }

            // Text is stored exactly as typed; trimming happens only when the push button builds
            // TorrentPushOptions.
            OutlinedTextField(
                value = savePath,
                onValueChange = { savePath = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("保存路径（可留空使用客户端默认值）") },
                placeholder = { Text("/downloads/movies") },
                singleLine = true,
            )
            OutlinedTextField(
                value = category,
                onValueChange = { category = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("分类（可选，qB 使用 category）") },
                placeholder = { Text("Movies") },
                singleLine = true,
            )
            // Tags stay one raw comma-separated string; this form never splits them.
            OutlinedTextField(
                value = tags,
                onValueChange = { tags = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标签（可选，多个用逗号分隔）") },
                placeholder = { Text("hd,movie") },
                singleLine = true,
            )

            // Both limit fields use weight(1f), so they share the row width equally after the 10dp
            // gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Any text is accepted while typing; a non-numeric value is only rejected when
                // Push is pressed.
                OutlinedTextField(
                    value = downloadLimit,
                    onValueChange = { downloadLimit = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("下载限速 KB/s") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = uploadLimit,
                    onValueChange = { uploadLimit = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("上传限速 KB/s") },
                    singleLine = true,
                )
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("添加后暂停", modifier = Modifier.weight(1f), color = HDSkyText)
                Switch(checked = paused, onCheckedChange = { paused = it })
            }

            // The note appears only while a Transmission server is selected; with no selection,
            // nothing is shown.
            if (selectedServer?.kind == DownloaderKind.TRANSMISSION) {
                Text(
                    text = "Transmission 会将分类和标签统一保存为 labels。",
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                )
            }
        }

        // A successful push clears this to an empty string, which hides the message again.
        if (!validationError.isNullOrBlank()) {
            Text(validationError, color = HDSkyDanger, fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is disabled while pushing, so the dialog cannot be dismissed during a push in
            // progress.
            TextButton(onClick = onDismiss, enabled = !pushing) { Text("取消") }
            // With no selected server, a click does nothing. The download limit is checked before
            // the upload limit, so if both are "abc" only the download message appears and onPush
            // is not called. The error is cleared before onPush, which receives the parsed limit
            // values and the trimmed text fields.
            Button(
                onClick = {
                    val server = selectedServer ?: return@Button
                    val download = parseLimit(downloadLimit)
                    if (download.invalid) {
                        validationError = "下载限速必须是数字"
                        return@Button
                    }
                    val upload = parseLimit(uploadLimit)
                    if (upload.invalid) {
                        validationError = "上传限速必须是数字"
                        return@Button
                    }
                    validationError = ""
                    onPush(
                        server,
                        TorrentPushOptions(
                            savePath = savePath.trim(),
                            category = category.trim(),
                            tags = tags.trim(),
                            downloadLimitKb = download.value,
                            uploadLimitKb = upload.value,
                            startPaused = paused,
                        ),
                    )
                },
                enabled = selectedServer != null && !pushing,
            ) {
                // While a push is in progress, the label switches to the progress text and the
                // button stays disabled.
                Text(if (pushing) "推送中…" else "推送资源")
            }
        }
    }
}
