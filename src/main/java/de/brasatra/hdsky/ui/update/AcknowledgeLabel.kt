package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the update dialog's "got it" button. */
internal val AcknowledgeLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
