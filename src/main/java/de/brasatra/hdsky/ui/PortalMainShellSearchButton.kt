/*
 * Supplies a row-scoped composable content slot that shows the fixed Chinese label "搜索影视".
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PortalMainShellSearchButton: @Composable RowScope.() -> Unit = { Text("搜索影视") }
