package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the update dialog's "install now" button. */
internal val InstallNowLabel: @Composable RowScope.() -> Unit = { Text("立即安装") }
