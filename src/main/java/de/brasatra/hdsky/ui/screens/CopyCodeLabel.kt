/*
 * Draws the code with a second line of hint text in HDSkyCyan; the hint changes once copied turns
 * true, which CopyCodeAction does after copying.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.ui.HDSkyCyan

internal class CopyCodeLabel(
    private val code: MutableState<String>,
    private val copied: MutableState<Boolean>,
) {
  @Composable
  operator fun RowScope.invoke() {
      Text(code.value + "\n" + if (copied.value) "已复制" else "点击复制", color = HDSkyCyan)
    }
}
