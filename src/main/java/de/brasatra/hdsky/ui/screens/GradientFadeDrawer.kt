/*
 * Draws the content, then masks it with a white vertical gradient whose lower stops lose opacity
 * as blend() grows, read anew on every draw pass.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Fades the lower part of the content out, scaled by the current blend amount.
internal class GradientFadeDrawer(private val blend: () -> Float) : Function1<ContentDrawScope, Unit> {
    override fun invoke(drawScope: ContentDrawScope) {
        val alpha = blend()
        // The content has to be drawn first, because the DstIn rect only scales the alpha of
        // pixels already present.
        drawScope.drawContent()
        // Worked case: with blend 1 the bottom edge ends fully transparent and the 0.85 stop keeps
        // 35% opacity, while blend 0 leaves the image unchanged.
        drawScope.drawRect(
            brush = Brush.verticalGradient(
                0.00f to Color.White,
                0.52f to Color.White,
                0.68f to Color.White.copy(alpha = 1f - alpha * 0.2f),
                0.85f to Color.White.copy(alpha = 1f - alpha * 0.65f),
                1.00f to Color.White.copy(alpha = 1f - alpha),
            ),
            blendMode = BlendMode.DstIn,
        )
    }
}
