/*
 * Supplies an outlined button's row content: invoking it inside a RowScope draws the fixed label
 * in a fixed color literal.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class OutlinedButtonLabel(private val label: String) {
  @Composable
  operator fun RowScope.invoke() {
      Text(label, color = Color(0xFFFF7777))
    }
}
