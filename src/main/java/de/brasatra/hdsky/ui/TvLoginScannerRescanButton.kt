/*
 * Supplies a row-scoped composable content slot that shows the fixed Chinese label "重新扫码".
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TvLoginScannerRescanButton: @Composable RowScope.() -> Unit = { Text("重新扫码") }
