/*
 * Supplies a row-scoped composable content slot showing the fixed Chinese label "完成".
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TvLoginScannerDoneButton: @Composable RowScope.() -> Unit = { Text("完成") }
