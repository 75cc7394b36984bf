/*
 * Draws the claim button's text, reading busy so the label recomposes and switches between its two
 * fixed texts when that state changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClaimButtonLabel(private val busy: MutableState<Boolean>) {
  @Composable
  operator fun RowScope.invoke() {
      Text(if (busy.value) "领取中…" else "查看或领取券码")
    }
}
