/*
 * Supplies a row-scoped composable content slot showing the fixed Chinese label "重试".
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TvLoginScannerRetryButton: @Composable RowScope.() -> Unit = { Text("重试") }
