package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the update dialog's "check again" button. */
internal val RecheckLabel: @Composable RowScope.() -> Unit = { Text("重新检查") }
