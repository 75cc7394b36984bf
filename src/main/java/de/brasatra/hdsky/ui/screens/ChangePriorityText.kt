/*
 * Shows a fixed label; the RowScope receiver limits callers to row-scoped content lambdas.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ChangePriorityText() {
    Text("更改优先级")
}
