/*
 * Two composables show the state of the directory installation held by DirectoryInstallation: a
 * dialog while its visible flag is true, and a compact button while it is false. Both collect the
 * same status and visible flows, and neither draws anything while status is null. The dialog's
 * buttons call background or hide, and the indicator's button calls show, which switches between
 * the two views.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.data.directory.DirectoryInstallation

@Composable
fun DirectoryInstallationDialog() {
    val status by DirectoryInstallation.status.collectAsState()
    val visible by DirectoryInstallation.visible.collectAsState()
    // A null status means there is no installation state yet, so nothing is drawn. This check
    // comes before the visibility check.
    val current = status ?: return
    if (!visible) return
    // The "confirm" phase is the prompt before downloading starts. Any other phase string is shown
    // word for word as the dialog message.
    val confirm = current.phase == "confirm"
    val failed = current.failed
    AlertDialog(
        onDismissRequest = DirectoryInstallation::hide,
        title = { Text("影视数据库") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (confirm) {
                        "需要首次下载完整影视目录。压缩数据将自动解压、校验并写入手机存储，建议预留至少 600 MB 空间。以后更新 App 将复用已有数据库，不再重复提醒。"
                    } else {
                        current.phase
                    },
                )
                // The saved count appears only on failure when a total is known, for example 120 /
                // 500.
                if (failed && current.total > 0) {
                    Text("已保存 ${current.done} / ${current.total} 个作品，重试会复用已校验的数据。")
                }
                if (!confirm && !failed) {
                    // With a known total the progress bar is determinate. For example, done 250 of
                    // total 1000 gives 0.25, and coerceIn caps a done count above the total at 1.
                    if (current.total > 0) {
                        LinearProgressIndicator(
                            progress = (current.done.toFloat() / current.total).coerceIn(0f, 1f),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("${current.done} / ${current.total} 个作品")
                    } else {
                        // Without a total, an indeterminate bar is shown instead.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Text("可收起后继续浏览。播放或切换到其他应用时暂停，返回后继续。")
                }
            }
        },
        confirmButton = {
            when {
                // Failure is checked before confirm, so a failed state offers a background retry
                // even when its phase is "confirm".
                failed -> TextButton(onClick = DirectoryInstallation::background) {
                    Text("后台重试")
                }
                confirm -> TextButton(onClick = DirectoryInstallation::background) {
                    Text("后台下载")
                }
                else -> TextButton(onClick = DirectoryInstallation::hide) {
                    Text("收起")
                }
            }
        },
        dismissButton = {
            if (confirm || failed) {
                // The later button appears only for the prompt and for failure. During progress,
                // only the collapse button is shown.
                TextButton(onClick = DirectoryInstallation::hide) { Text("稍后") }
            }
        },
    )
}

@Composable
fun DirectoryInstallationIndicator(modifier: Modifier = Modifier) {
    val status by DirectoryInstallation.status.collectAsState()
    val visible by DirectoryInstallation.visible.collectAsState()
    val current = status ?: return
    // The indicator is the collapsed form of the dialog, so it hides while the dialog is visible.
    if (visible) return
    val label = when {
        current.failed -> "数据库下载失败 · 重试"
        current.phase == "confirm" -> "影视数据库 · 待下载"
        // The total > 0 check avoids division by zero. Integer division truncates, so done 333 of
        // total 1000 shows 33%.
        current.total > 0 -> "数据库下载 · ${current.done * 100 / current.total}%"
        else -> "数据库下载 · 查看进度"
    }
    FilledTonalButton(onClick = DirectoryInstallation::show, modifier = modifier) {
        Text(label)
    }
}
