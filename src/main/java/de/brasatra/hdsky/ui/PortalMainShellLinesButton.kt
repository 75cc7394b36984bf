/*
 * Supplies a row-scoped composable content slot showing the fixed Chinese label "线路".
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PortalMainShellLinesButton: @Composable RowScope.() -> Unit = { Text("线路") }
