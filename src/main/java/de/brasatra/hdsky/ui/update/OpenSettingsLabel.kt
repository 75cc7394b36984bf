package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the update dialog's "open settings" button. */
internal val OpenSettingsLabel: @Composable RowScope.() -> Unit = { Text("打开设置") }
