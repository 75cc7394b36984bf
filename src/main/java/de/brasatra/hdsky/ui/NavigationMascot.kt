/*
 * Draws a small navigation mascot whose shape, face and ear counters are laid out in a 76 x 72
 * design box. The same outline path drives the drop shadow, the clip, the fill and the rim, so all
 * of them always line up. Two animated values feed the face: happiness, from the two counters, and
 * mouth openness, from the expanded flag. Both jump straight to their targets when motion is
 * reduced or the mascot is being dragged. Each ear then draws its own crossfading number on top,
 * inside the clipped box.
 */
package de.brasatra.hdsky.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.provider.Settings
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.screens.rememberReducedMotion

/** Mascot outline in a 76 x 72 design box. */
fun mascotSilhouette(): Path {
    // The outline starts at the top centre (38, 23), runs over the left ear, around the bottom and
    // over the right ear. It is mirrored about x = 38: for example, 15 on the left matches 61 on
    // the right.
    val body = Path().apply {
        moveTo(38f, 23f)
        cubicTo(33f, 23f, 29f, 24f, 26f, 26f)
        cubicTo(25f, 23f, 26f, 20f, 25f, 17f)
        cubicTo(24f, 11f, 20f, 8f, 15f, 9f)
        cubicTo(9f, 10f, 6f, 14f, 7f, 20f)
        cubicTo(7f, 25f, 10f, 28f, 15f, 30f)
        cubicTo(10f, 36f, 9f, 41f, 10f, 48f)
        cubicTo(11f, 61f, 22f, 69f, 38f, 69f)
        cubicTo(54f, 69f, 65f, 61f, 66f, 48f)
        cubicTo(67f, 41f, 66f, 36f, 61f, 30f)
        cubicTo(66f, 28f, 69f, 25f, 69f, 20f)
        cubicTo(70f, 14f, 67f, 10f, 61f, 9f)
        cubicTo(56f, 8f, 52f, 11f, 51f, 17f)
        cubicTo(50f, 20f, 51f, 23f, 50f, 26f)
        cubicTo(47f, 24f, 43f, 23f, 38f, 23f)
        close()
    }
    return body
}

/**
 * Scales the design box to the laid-out size. For example, 152 x 144 px gives a factor of 2 on
 * both axes. A new path is built each time the outline is requested.
 */
private val MascotShape = GenericShape { size, _ ->
    addPath(mascotSilhouette().apply {
        transform(Matrix().apply {
            scale(
                x = size.width / 76f,
                y = size.height / 72f
            )
        })
    })
}

/**
 * Navigation mascot: its mood follows the two counters, its mouth opens when expanded and each
 * ear shows one of the counters.
 */
@Composable
fun NavigationMascot(
    chat: Int?,
    game: Int?,
    expanded: Boolean,
    dragging: Boolean,
    dark: Boolean
) {
    val context = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    // When this is true, every animation below snaps or gets zero duration, so the face and
    // numbers never lag behind a drag.
    val keepStateStatic = reducedMotion || dragging
    // Read on every recomposition. A missing setting falls back to 0, which means normal contrast.
    val highContrast = Settings.Secure.getInt(
        context.contentResolver,
        "high_text_contrast_enabled",
        0
    ) == 1

    // The tween eases toward the target over 550 ms. Snap jumps straight to it.
    val happiness by animateFloatAsState(
        targetValue = mascotHappiness(chat, game),
        animationSpec = if (keepStateStatic) snap() else tween(550, easing = FastOutSlowInEasing),
        label = "mascot-mood"
    )
    // The spring has a damping ratio below 1, so the value can briefly pass 1 or dip under 0; the
    // mouth fill clamps it for that reason.
    val mouth by animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = if (keepStateStatic) snap() else spring(dampingRatio = 0.82f, stiffness = 400f),
        label = "mascot-mouth"
    )

    val ink = Color(if (dark) 0xFFEDF9FF else 0xFF123E4A)
    // The box is 76 x 72 dp, so one design unit equals one dp. The shadow follows the silhouette
    // without clipping, and the clip then keeps the ear numbers inside the outline.
    Box(
        Modifier
            .size(width = 76.dp, height = 72.dp)
            .shadow(6.dp, MascotShape, clip = false)
            .clip(MascotShape)
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Scaling from the origin lets every path below use raw design-box coordinates.
            withTransform({
                scale(
                    size.width / 76f,
                    size.height / 72f,
                    pivot = Offset.Zero
                )
            }) {
                val silhouette = mascotSilhouette()

                // High text contrast makes the shell opaque and drops the gradient sheen.
                drawPath(
                    path = silhouette,
                    color = if (dark) Color(0xFF142D3B).copy(alpha = if (highContrast) 1f else 0.76f)
                    else Color(0xFFEBF6FA).copy(alpha = if (highContrast) 1f else 0.86f)
                )
                if (!highContrast) {
                    drawPath(
                        path = silhouette,
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.24f),
                                Color.Transparent,
                                Color(0xFF65D4E3).copy(alpha = 0.16f)
                            ),
                            start = Offset.Zero,
                            end = Offset(76f, 72f)
                        )
                    )
                }
                // A thin rim of 0.8 design units traces the same outline. It is fainter under high
                // contrast.
                drawPath(
                    path = mascotSilhouette(),
                    color = Color.White.copy(alpha = if (highContrast) 0.22f else 0.40f),
                    style = Stroke(width = 0.8f)
                )

                // Eye arcs tilt with happiness; the second curve under each eye deepens as the
                // mascot gets happier.
                val eyes = Path()
                // The eyes sit 10 units either side of the centre line, and side mirrors the tilt.
                // At happiness 0 the left arc runs from y 29.8 to 32.2, while the right arc runs
                // from 32.2 to 29.8. At happiness 1 both ends sit at 31 with the control point at
                // 29, giving level arches.
                listOf(28f, 48f).forEach { eyeX ->
                    val side = if (eyeX < 38f) 1f else -1f
                    eyes.moveTo(eyeX - 4f, 31f - side * (1f - happiness) * 1.2f)
                    eyes.quadraticBezierTo(
                        eyeX,
                        30f - happiness,
                        eyeX + 4f,
                        31f + side * (1f - happiness) * 1.2f
                    )
                    // The control y is 40 - 6 * happiness. At 0 it is 40, so the curve sags below
                    // its 38 ends. At 1 it is 34, so the curve bows upward.
                    eyes.moveTo(eyeX - 3f, 38f)
                    eyes.quadraticBezierTo(eyeX, 40f - happiness * 6f, eyeX + 3f, 38f)
                }
                drawPath(
                    path = eyes,
                    color = ink,
                    style = Stroke(1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )

                // Two quadratic curves share the baseline y = 49 and meet at the left and right x
                // values. The closed shape between them is the mouth, with both control points on
                // the centre line x = 38.
                val mouthGeometry = mascotMouth(happiness, mouth)
                val mouthPath = Path().apply {
                    moveTo(mouthGeometry.left, 49f)
                    quadraticBezierTo(38f, mouthGeometry.upperControlY, mouthGeometry.right, 49f)
                    quadraticBezierTo(38f, mouthGeometry.lowerControlY, mouthGeometry.left, 49f)
                    close()
                }
                // The fill fades in with openness, up to 12% of the ink colour, and is fully
                // transparent when the mouth is closed.
                drawPath(mouthPath, color = ink.copy(alpha = mouth.coerceIn(0f, 1f) * 0.12f))
                drawPath(mouthPath, color = ink, style = Stroke(1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }

        // Left ear shows the chat count, right ear the game count.
        EarNumber(chat, x = 17f, angle = -32f, dark = dark, immediate = keepStateStatic)
        // The ears are placed 21 units either side of x = 38, with mirrored tilt angles.
        EarNumber(game, x = 59f, angle = 32f, dark = dark, immediate = keepStateStatic)
    }
}

/**
 * Crossfades between successive counts and draws each one rotated to match the ear.
 */
@Composable
private fun EarNumber(
    count: Int?,
    x: Float,
    angle: Float,
    dark: Boolean,
    immediate: Boolean
) {
    val fontScale = LocalDensity.current.fontScale
    // The paint is kept across recompositions but changed on every draw, so each draw sets every
    // field it depends on.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-rounded", Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
    }
    val spec = tween<Float>(durationMillis = if (immediate) 0 else 300)
    // The x - 8 offset centres the 16 dp box on the ear. For chat at x = 17, the box spans 9 to 25
    // dp.
    Crossfade(
        targetState = count,
        modifier = Modifier
            .offset(x = (x - 8f).dp, y = 10.5.dp)
            .size(width = 16.dp, height = 15.dp),
        animationSpec = spec,
        label = "ear-number"
    ) { current ->
        Canvas(Modifier.fillMaxSize()) {
            val text = current?.toString() ?: "—"
            // The size is reset before shrinking so that earlier shrinks do not build up. For
            // example, a 32 px wide box with 40 px of text scales the size by 0.8, while narrower
            // text keeps the full size.
            paint.textSize = 10.dp.toPx() * fontScale
            // Shrink the text when it is wider than the ear.
            paint.textSize *= (size.width / paint.measureText(text)).coerceAtMost(1f)
            // A nonzero count gets its side's accent colour, with the left side for chat. Zero or
            // null gets a muted colour.
            paint.color = when {
                current != null && current != 0 -> if (x < 38f) {
                    if (dark) 0xFF72D9E7.toInt() else 0xFF006778.toInt()
                } else {
                    if (dark) 0xFFF3CE7A.toInt() else 0xFF805000.toInt()
                }
                else -> if (dark) 0xFFA9C4CD.toInt() else 0xFF496873.toInt()
            }
            withTransform({
                rotate(angle, center)
            }) {
                // The text is drawn with the platform canvas because the paint belongs to the
                // platform graphics library. Ascent is negative and descent positive, so with
                // ascent -9 and descent 3 the baseline goes 3 px below the middle, which centres
                // the glyphs vertically.
                drawContext.canvas.nativeCanvas.drawText(
                    text,
                    size.width / 2f,
                    size.height / 2f - (paint.ascent() + paint.descent()) / 2f,
                    paint
                )
            }
        }
    }
}
