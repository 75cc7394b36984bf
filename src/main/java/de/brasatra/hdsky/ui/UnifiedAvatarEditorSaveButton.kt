/*
 * Supplies a row-scoped composable content slot that shows the fixed Chinese label "保存并同步".
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val UnifiedAvatarEditorSaveButton: @Composable RowScope.() -> Unit = { Text("保存并同步") }
