/*
 * Renders a cloud-backup icon button and a dialog for overwriting or downloading the server-side
 * Emby backup. The button reads cloudBackupAvailable and cloudBackupLoading from EmbyUiState and
 * shows a spinner in place of the icon while loading. The dialog takes its own loading flag and
 * blocks every action while it is true. Callers do the backup work through the callbacks, and
 * formatBackupTime turns the saved timestamp into display text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun EmbyCloudBackupButton(
    state: EmbyUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When a backup exists, the icon is green and uses the first content description. Otherwise it
    // uses the cyan theme tint and the second description.
    val active = state.cloudBackupAvailable
    val tint = when {
        active -> Color(0xFF8EE0BF)
        else -> HDSkyCyan
    }
    // The button is disabled while loading, so onClick cannot fire again until the backup state
    // reports that loading has finished.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(40.dp),
        enabled = !state.cloudBackupLoading
    ) {
        // The 15dp spinner sits inside the 40dp button in place of the 22dp cloud icon.
        if (state.cloudBackupLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(15.dp),
                color = HDSkyCyan,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                Icons.Filled.Cloud,
                contentDescription = if (active) "Emby 云端备份" else "立即备份 Emby 配置",
                tint = tint,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

@Composable
fun EmbyCloudBackupDialog(
    updatedAtMs: Long,
    loading: Boolean,
    onOverwrite: () -> Unit,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissal by the back action or an outside tap is ignored while loading, so the dialog stays
    // open until the operation finishes.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "服务器端已保存主线路、Emby 账号、密码和备用线路。请选择覆盖云端备份或下载云端备份。",
                    color = HDSkyMuted,
                    fontSize = 13.sp
                )
                // A timestamp of zero or less is treated as having no confirmed backup time, so
                // the status line is left out.
                if (updatedAtMs > 0L) {
                    Text(
                        text = "备份状态：服务器已确认 · ${formatBackupTime(updatedAtMs)}",
                        color = Color(0xFF8EE0BF),
                        fontSize = 12.sp
                    )
                }
            }
        },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both actions are disabled during loading, which matches the dismiss button and
                // the guard on onDismissRequest.
                TextButton(onClick = onDownload, enabled = !loading) { Text("下载云端备份") }
                Button(
                    onClick = onOverwrite,
                    enabled = !loading,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
                ) { Text("覆盖云端备份") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("关闭") }
        },
        containerColor = HDSkyPanel
    )
}

/**
 * The epoch milliseconds are formatted as "yyyy-MM-dd HH:mm" in the device locale and time zone.
 * If formatting throws, runCatching returns the fixed fallback text.
 */
private fun formatBackupTime(updatedAtMs: Long): String {
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(updatedAtMs))
    }.getOrDefault("时间未知")
}
