package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the update dialog's "cancel download" button. */
internal val CancelDownloadLabel: @Composable RowScope.() -> Unit = { Text("取消下载") }
