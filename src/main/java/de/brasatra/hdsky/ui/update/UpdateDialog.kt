/*
 * Renders the app-update dialog entirely from one UpdateUiState, picking the title, body text and
 * both buttons from state.phase. Each user action is passed back through the callbacks the caller
 * supplies. The title, body and buttons are chosen in separate `when` blocks. A phase missing from
 * any of them falls to that block's else branch, which is where the new-version offer lives.
 */
package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.update.UpdatePhase
import de.brasatra.hdsky.update.UpdateUiState
import java.util.Locale

@Composable
fun UpdateDialog(
    state: UpdateUiState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstall: () -> Unit,
) {
    // Title, body and both button slots each switch on state.phase on their own, so a new phase
    // needs a branch in all four places.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(dialogTitle(state)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                DialogContent(state)
            }
        },
        confirmButton = {
            when (state.phase) {
                // CHECKING, DOWNLOADING, VERIFYING and INSTALLING reach the else branch, so they
                // get no confirm button.
                UpdatePhase.AVAILABLE -> TextButton(onClick = onDownload) { Text("下载更新") }
                UpdatePhase.READY_TO_INSTALL -> TextButton(onClick = onInstall) { Text("安装") }
                // The permission phase reuses onInstall, so coming back after granting permission
                // retries the install through the same callback.
                UpdatePhase.AWAITING_INSTALL_PERMISSION -> TextButton(onClick = onInstall) { Text("返回安装") }
                UpdatePhase.ERROR -> TextButton(onClick = onRetry) { Text("重试") }
                UpdatePhase.UP_TO_DATE -> TextButton(onClick = onDismiss) { Text("好的") }
                else -> Unit
            }
        },
        dismissButton = {
            when (state.phase) {
                // While downloading, cancel is the only dismiss action, and VERIFYING shows no
                // dismiss button at all.
                UpdatePhase.DOWNLOADING -> TextButton(onClick = onCancelDownload) { Text("取消下载") }
                UpdatePhase.VERIFYING -> {}
                else -> if (!state.required) {
                    // When state.required is true no dismiss button is drawn. In AVAILABLE the
                    // label reads "remind me next time", and elsewhere it reads "close".
                    TextButton(onClick = onDismiss) { Text(if (state.phase == UpdatePhase.AVAILABLE) "下次提醒" else "关闭") }
                }
            }
        },
    )
}

@Composable
private fun DialogContent(state: UpdateUiState) {
    val manifest = state.manifest
    when (state.phase) {
        UpdatePhase.CHECKING -> Text("正在安全检查更新清单…")
        // A non-null state.message replaces the default text here and in ERROR.
        UpdatePhase.UP_TO_DATE -> Text(state.message ?: "当前已是最新版本 0.7.64")
        UpdatePhase.ERROR -> Text(state.message ?: "更新失败，请稍后重试。")
        UpdatePhase.DOWNLOADING -> {
            Text("已下载 ${formatBytes(state.downloadedBytes)} / ${formatBytes(state.totalBytes)}")
            // A determinate bar driven by state.progress, unlike the indeterminate bar shown while
            // verifying.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), progress = state.progress)
            Text("下载可在后台继续，完成后还会验证哈希和签名证书。")
        }
        UpdatePhase.VERIFYING -> {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text("正在验证文件大小、SHA-256、包名、版本、设备架构和 APK 签名证书。")
        }
        UpdatePhase.READY_TO_INSTALL -> Text("APK 已通过全部安全校验。点击安装后，请在 Android 系统安装器中确认。")
        UpdatePhase.AWAITING_INSTALL_PERMISSION -> Text("Android 需要你先允许“HDSky 社区”安装未知应用。授权后返回即可继续。")
        UpdatePhase.INSTALLING -> Text("安装请求已提交，请在 Android 系统页面确认更新。")
        else -> if (manifest != null) {
            // A missing artifact passes 0L, which formatBytes renders as the unknown-size text.
            Text("0.7.64 → ${manifest.versionName} · ${formatBytes(state.artifact?.size ?: 0L)}")
            if (state.required) Text("当前版本已低于最低支持版本，本次更新必须安装。")
            // With empty notes this fallback line appears and the forEach below draws nothing.
            if (manifest.releaseNotes.isEmpty()) Text("本次为稳定性和安全更新。")
            manifest.releaseNotes.forEach { Text("• $it") }
        }
    }
}

/**
 * In the else branch a null manifest leaves an empty version suffix.
 */
private fun dialogTitle(state: UpdateUiState): String = when (state.phase) {
    UpdatePhase.CHECKING -> "检查更新"
    UpdatePhase.UP_TO_DATE -> "已是最新版"
    UpdatePhase.ERROR -> "更新未完成"
    UpdatePhase.DOWNLOADING -> "正在下载更新"
    UpdatePhase.VERIFYING -> "正在安全校验"
    UpdatePhase.READY_TO_INSTALL -> "可以安装"
    UpdatePhase.AWAITING_INSTALL_PERMISSION -> "需要安装权限"
    UpdatePhase.INSTALLING -> "等待系统确认"
    else -> "发现新版本 ${state.manifest?.versionName.orEmpty()}"
}

/**
 * Divides by 1,048,576 and keeps one decimal. For example, 5,242,880 bytes gives "5.0 MB", and
 * zero or negative input returns the unknown-size text. Locale.US keeps a dot as the decimal
 * separator on every device.
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return "未知大小"
    val mib = bytes.toDouble() / (1024.0 * 1024.0)
    return String.format(Locale.US, "%.1f MB", mib)
}
