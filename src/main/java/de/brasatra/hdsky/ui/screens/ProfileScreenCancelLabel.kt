/*
 * Renders a plain cancel caption inside a Row, as content for a button.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ProfileScreenCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
