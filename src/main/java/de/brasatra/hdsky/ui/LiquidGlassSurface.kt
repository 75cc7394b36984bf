/*
 * Gives any composable a frosted rounded-card look: a shadow, a clip to the rounded shape, and a
 * stack of tinted and highlight layers drawn beneath the content.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal fun Modifier.liquidGlass(dark: Boolean, radius: Dp, tint: Color? = null): Modifier {
    val shape = RoundedCornerShape(radius)
    // The shadow is applied before the clip and with clip off, so it falls outside the shape
    // instead of being cut away.
    return shadow(
        elevation = 12.dp,
        shape = shape,
        clip = false,
    ).clip(shape).drawWithContent {
        val cornerRadius = radius.toPx()
        // A given tint is blended toward a fixed base, by 0.6 in dark mode and 0.76 in light, so
        // only 40% or 24% of the tint remains; without a tint a fixed translucent color is used.
        val glassTint = tint?.let {
            lerp(it, if (dark) Color(0xFF101C28) else Color.White, if (dark) 0.6f else 0.76f)
                .copy(alpha = if (dark) 0.86f else 0.9f)
        } ?: Color(if (dark) 0xAA142B3A else 0xCDEDF6FA)
        drawRect(glassTint)
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = if (dark) 0.28f else 0.68f),
                    Color.White.copy(alpha = 0.04f),
                    (tint ?: Color(0xFF65D4E3)).copy(alpha = 0.21f),
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
        )
        // The top-left sheen centers at 15% of the width on the top edge; the radius is kept at
        // least 1 px because a radial gradient needs a positive radius.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.24f), Color.Transparent),
                center = Offset(size.width * 0.15f, 0f),
                radius = size.width.coerceAtLeast(1f),
            ),
        )
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.9f),
                    Color.White.copy(alpha = 0.12f),
                    (tint ?: Color(0xFF84E8EF)).copy(alpha = 0.68f),
                ),
            ),
            cornerRadius = CornerRadius(cornerRadius),
            style = Stroke(1.dp.toPx()),
        )
        // The inner line is inset 2dp per side: at density 2 a 100 px wide card gets a 92 px wide
        // rectangle; the size and corner radius are clamped at zero for very small cards.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.12f),
            topLeft = Offset(2.dp.toPx(), 2.dp.toPx()),
            size = Size((size.width - 4.dp.toPx()).coerceAtLeast(0f), (size.height - 4.dp.toPx()).coerceAtLeast(0f)),
            cornerRadius = CornerRadius((cornerRadius - 2.dp.toPx()).coerceAtLeast(0f)),
            style = Stroke(0.5.dp.toPx()),
        )
        // The content is drawn last, so every glass layer sits beneath it.
        drawContent()
    }
}
