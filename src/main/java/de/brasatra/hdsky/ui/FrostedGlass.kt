/*
 * Shares a mutable artwork bitmap through a composition local and paints a frosted panel from it.
 * The artwork is shrunk to 12×12 pixels and stretched back over the bounds, which smears it like a
 * blur; a tint, a white top highlight and a hairline outline go on top.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Null by default, so without a provider the panel falls back to tint alone.
 */
val LocalFrostedArtwork = staticCompositionLocalOf<MutableState<Bitmap?>?> { null }

/** Clips to a pill shape and paints a frosted panel over a downscaled copy of the shared artwork. */
fun Modifier.frostedGlass(): Modifier = composed {
    val frame = LocalFrostedArtwork.current?.value
    // Keyed on the bitmap, so the rescale reruns only when a different bitmap is set; a recycled
    // bitmap yields null.
    val blurred = remember(frame) {
        frame?.takeUnless { it.isRecycled }?.let {
            Bitmap.createScaledBitmap(it, 12, 12, true).asImageBitmap()
        }
    }
    val tint = HDSkyPanel
    val line = HDSkyLine
    this
        .clip(RoundedCornerShape(50))
        .drawWithContent {
            blurred?.let {
                drawImage(
                    image = it,
                    dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    alpha = 0.55f,
                    filterQuality = FilterQuality.High,
                )
            }
            // A denser tint stands in for the artwork when there is no image.
            drawRect(tint.copy(alpha = if (blurred == null) 0.78f else 0.64f))
            drawRect(brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.12f), Color.Transparent)))
            drawRoundRect(
                color = line.copy(alpha = 0.55f),
                cornerRadius = CornerRadius(size.height / 2),
                style = Stroke(0.5.dp.toPx()),
            )
            // Content is drawn last so it sits above every glass layer.
            drawContent()
        }
}
