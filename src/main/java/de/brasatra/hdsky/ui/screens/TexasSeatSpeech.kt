/*
 * Draws a 120dp-wide bubble with a gold border and a one-line label, with a pointer line and small
 * triangle below it. It fades in when the label has non-blank text and fades out when the label is
 * blank. The bubble's measured height is kept in state and passed through texasSpeechTop, so the
 * whole column sits above its anchor with the pointer hanging downward. The caller's offset moves
 * it sideways, and tip sets the pointer's x position inside the bubble's width.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyPanel

@Composable
fun TexasSeatSpeech(
    label: String,
    offset: Dp,
    tip: Dp
) {
    val density = LocalDensity.current
    val panel = HDSkyPanel
    val gold = HDSkyGold
    // This is only a starting guess before the first measurement, scaled for large fonts (a
    // fontScale of 1.5 gives 96dp). onSizeChanged then replaces it with the real height, which
    // moves the bubble again.
    var bodyHeight by remember { mutableStateOf(64.dp * density.fontScale) }

    // With a bodyHeight of 30dp the column's top sits at -42dp, so the surface ends 12dp above the
    // anchor and the canvas hangs below it.
    AnimatedVisibility(
        visible = label.isNotBlank(),
        modifier = Modifier
            .offset(offset, texasSpeechTop(bodyHeight))
            .width(120.dp),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Column {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { bodyHeight = with(density) { it.height.toDp() } },
                shape = RoundedCornerShape(12.dp),
                color = HDSkyPanel,
                shadowElevation = 8.dp,
                border = BorderStroke(2.dp, HDSkyGold)
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
                    color = HDSkyGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1
                )
            }
            // Pointer line ending in a small triangle aimed at the seat
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
            ) {
                // The x position is clamped to stay 2dp inside each edge, so a tip of 130dp lands
                // at 118dp.
                val x = tip.toPx().coerceIn(2.dp.toPx(), size.width - 2.dp.toPx())
                // The triangle takes up the last 6dp of the canvas, with its base here and its
                // point at the canvas bottom.
                val bodyBottom = size.height - 6.dp.toPx()
                drawLine(
                    color = gold,
                    start = Offset(x, 0f),
                    end = Offset(x, bodyBottom),
                    strokeWidth = 2.dp.toPx()
                )
                val path = Path().apply {
                    moveTo(x - 4.dp.toPx(), bodyBottom)
                    lineTo(x, size.height)
                    lineTo(x + 4.dp.toPx(), bodyBottom)
                    close()
                }
                drawPath(path, panel)
                // This path is left open, so the stroke traces only the two slanted sides and the
                // base stays unstroked where the line joins it.
                val outline = Path().apply {
                    moveTo(x - 4.dp.toPx(), bodyBottom)
                    lineTo(x, size.height)
                    lineTo(x + 4.dp.toPx(), bodyBottom)
                }
                drawPath(
                    outline,
                    color = gold,
                    style = Stroke(2.dp.toPx())
                )
            }
        }
    }
}
