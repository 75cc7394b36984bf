package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the update dialog's "update now" button. */
internal val UpdateNowLabel: @Composable RowScope.() -> Unit = { Text("立即更新") }
