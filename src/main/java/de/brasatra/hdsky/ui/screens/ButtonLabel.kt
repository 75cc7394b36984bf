/*
 * Supplies a button's row content: invoking it inside a RowScope draws the fixed label in
 * HDSkyBackground color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyBackground

internal class ButtonLabel(private val label: String) {
  @Composable
  operator fun RowScope.invoke() {
      Text(label, color = HDSkyBackground)
    }
}
