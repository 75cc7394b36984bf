/*
 * Supplies one shared grid-cell composable that draws a dashed horizontal separator across the
 * full cell width in the HDSkyLine colour.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyLine

@Suppress("KotlinLocalizedString")
object ComposableSingletonsChatMediaPicker {

  /**
   * The canvas is 10 dp tall, so the line sits 5 dp from its top while its width follows the cell.
   */
  internal val lambda_1: @Composable LazyGridItemScope.() -> Unit = {
      val hdLine = HDSkyLine
      // Dashed horizontal line through the vertical middle of the cell
      Canvas(modifier = Modifier.fillMaxWidth().height(10.dp)) {
        // Dash intervals of 5f on and 5f off are in pixels, so a 100 px wide cell shows ten
        // dashes.
        drawLine(
          color = hdLine,
          start = Offset(0f, size.height / 2),
          end = Offset(size.width, size.height / 2),
          pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
        )
      }
    }
}
