/*
 * Builds the app-update row on the profile screen and hosts the update dialog, both driven by the
 * same UpdateViewModel state flow. The row's subtitle and trailing label are derived from the
 * current UpdatePhase. Tapping the row opens the dialog when an update is known, or starts a
 * manual check otherwise. The host composable shows UpdateDialog only while dialogVisible is set
 * and routes each dialog action back to the model. Both default to viewModel(), so under the same
 * ViewModelStoreOwner they share one instance.
 */
package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import de.brasatra.hdsky.ui.screens.ProfileActionRow
import de.brasatra.hdsky.ui.screens.ProfileGroupCard
import de.brasatra.hdsky.ui.screens.ProfileSectionHeading
import de.brasatra.hdsky.update.UpdatePhase
import de.brasatra.hdsky.update.UpdateUiState
import de.brasatra.hdsky.update.UpdateViewModel

@Composable
fun ApplicationUpdateSection(model: UpdateViewModel = viewModel()) {
    val state by model.state.collectAsState()
    Column {
        ProfileSectionHeading(
            title = "应用与更新",
            subtitle = "安全检查并安装 HDSky 新版本",
            modifier = Modifier.padding(top = 8.dp),
        )
        ProfileGroupCard {
            // The click branches on updateAvailable, not on phase, so it opens the dialog whenever
            // an update is flagged.
            ProfileActionRow(
                icon = Icons.Outlined.SystemUpdate,
                title = "软件更新",
                subtitle = updateSubtitle(state),
                trailingText = updateTrailingText(state),
                onClick = {
                    if (state.updateAvailable) model.showDialog() else model.checkManually()
                },
            )
        }
    }
}

@Composable
fun ApplicationUpdateHost(model: UpdateViewModel = viewModel()) {
    val state by model.state.collectAsState()
    // Nothing is composed while the flag is false, so dismissing it removes the dialog entirely.
    if (state.dialogVisible) {
        UpdateDialog(
            state = state,
            onDismiss = model::dismissDialog,
            onRetry = model::checkManually,
            onDownload = model::download,
            onCancelDownload = model::cancelDownload,
            onInstall = model::install,
        )
    }
}

/**
 * Phases without their own branch, such as CHECKING and UP_TO_DATE, fall through to the fixed
 * current-version text.
 */
private fun updateSubtitle(state: UpdateUiState): String = when (state.phase) {
    // A null manifest leaves the version part blank instead of printing null.
    UpdatePhase.AVAILABLE -> "发现 ${state.manifest?.versionName.orEmpty()}，点击查看更新说明"
    UpdatePhase.DOWNLOADING -> "正在下载 ${formatPercent(state.progress)}"
    UpdatePhase.VERIFYING -> "正在校验 APK 完整性与签名"
    UpdatePhase.READY_TO_INSTALL -> "更新已通过安全校验，可以安装"
    UpdatePhase.AWAITING_INSTALL_PERMISSION -> "需要允许 HDSky 安装未知应用"
    UpdatePhase.INSTALLING -> "请在系统安装器中确认更新"
    UpdatePhase.ERROR -> state.message ?: "更新检查失败"
    else -> "当前版本 0.7.64 (105)"
}

/**
 * Unlike the subtitle, CHECKING and UP_TO_DATE get their own labels here.
 */
private fun updateTrailingText(state: UpdateUiState): String = when (state.phase) {
    UpdatePhase.AVAILABLE -> "有更新"
    UpdatePhase.DOWNLOADING -> formatPercent(state.progress)
    UpdatePhase.VERIFYING -> "校验中"
    UpdatePhase.READY_TO_INSTALL -> "安装"
    UpdatePhase.AWAITING_INSTALL_PERMISSION -> "授权"
    UpdatePhase.INSTALLING -> "确认"
    UpdatePhase.ERROR -> "重试"
    UpdatePhase.CHECKING -> "检查中"
    UpdatePhase.UP_TO_DATE -> "最新版"
    else -> "检查更新"
}

/**
 * Clamps progress to 0..1, then truncates, so 0.456 gives 45%, 1.2 gives 100% and -0.1 gives 0%.
 */
fun formatPercent(progress: Float): String =
    "${(progress.coerceIn(0f, 1f) * 100).toInt()}%"
