/*
 * Draws one scratch-card cell: an opened cell shows its prize and net amount, and an unopened one
 * is covered by a gold coat that can be scratched by dragging or revealed by a tap. Drag points
 * build up in the `paths` state, and a second Canvas draws them with BlendMode.Clear on an
 * offscreen layer, which cuts holes in the coat. A ScratchCoverage object is fed normalized points
 * during each gesture, and once its `reached` flag is true onReveal fires once. When `cell.opened`
 * becomes true, `coatAlpha` fades the coat out and then removes it, and the accessibility click
 * action calls the same reveal callback.
 */
package de.brasatra.hdsky.ui.screens

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ScratchCell
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

@Composable
fun ScratchCellView(
    cardId: Long,
    cell: ScratchCell,
    cost: Long,
    enabled: Boolean,
    revealing: Boolean,
    onReveal: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each inner list is one stroke. The keys reset the scratches to an empty list whenever the
    // card, position, opened state or enabled flag changes.
    var paths by remember(cardId, cell.position, cell.opened, enabled) { mutableStateOf(emptyList<List<Offset>>()) }
    // The pointer coroutine and the semantics lambda outlive recompositions, so they read the
    // latest onReveal through this state without restarting the gesture handler.
    val reveal by rememberUpdatedState(onReveal)
    // The coat fades from 1 to 0 over 350 ms once the cell is opened. When the system has
    // animators turned off, the duration is 0 and the coat vanishes at once.
    val coatAlpha by animateFloatAsState(
        targetValue = if (cell.opened) 0f else 1f,
        animationSpec = tween(
            durationMillis = if (ValueAnimator.areAnimatorsEnabled()) 350 else 0,
            easing = LinearOutSlowInEasing
        ),
        label = "scratch-coat"
    )

    Surface(modifier = modifier.aspectRatio(1.12f), shape = RoundedCornerShape(14.dp), color = HDSkyPanelSoft, border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.55f))) {
        // Merging descendants gives a screen reader a single node. A null prize or net is read as
        // 0.
        val baseSemantics = Modifier.fillMaxSize().semantics(mergeDescendants = true) {
            contentDescription = if (cell.opened) {
                "第${cell.position}格，奖额${cell.prize ?: 0}银元，净额${cell.net ?: 0}"
            } else {
                "第${cell.position}格，刮开费用${cost}银元"
            }
            // The action exists only while the cell is enabled and unopened, and it returns true
            // to report that it was handled.
            if (enabled && !cell.opened) onClick(label = "刮开第${cell.position}格") { reveal(); true }
        }
        Box(modifier = baseSemantics, contentAlignment = Alignment.TopStart) {
            // The result is composed beneath the coat, so it shows through scratched holes and
            // through the fade.
            if (cell.opened) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = "✦", color = HDSkyGold)
                    Text(text = formatNumber(cell.prize ?: 0L), color = HDSkyText, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    val net = cell.net ?: 0L
                    // Zero and positive values get a "+" prefix. Only a strictly positive net uses
                    // mint, so 0 shows as muted "+0".
                    Text(text = "净额 ${if (net >= 0) "+" else ""}${formatNumber(net)}", color = if (net > 0) HDSkyMint else HDSkyMuted, fontSize = 11.sp)
                }
            }
            // Once the fade reaches 0, the coat and its pointer handler leave composition.
            if (coatAlpha > 0f) {
                Box(
                    modifier = Modifier.fillMaxSize()
                        .graphicsLayer { alpha = coatAlpha; compositingStrategy = CompositingStrategy.Offscreen }
                        .pointerInput(cardId, cell.position, enabled, cell.opened) {
                        // The handler restarts when its keys change, and it ignores all input
                        // while the cell is disabled or already opened.
                        if (!enabled || cell.opened) return@pointerInput
                        // Dragging scratches the coat away; a short tap without movement reveals directly.
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // The down is accepted even if something else consumed it, and
                            // consuming it keeps ancestors from acting on it.
                            down.consume()
                            // Coverage starts fresh each gesture even though the drawn paths
                            // persist, so the threshold must be reached within one drag.
                            val coverage = ScratchCoverage()
                            var previous = down.position
                            var travelled = 0f
                            var triggered = false
                            paths = paths + listOf(listOf(previous))
                            // Points are scaled to fractions of the cell, e.g. (50, 40) in a
                            // 100×80 cell becomes (0.5, 0.5).
                            coverage.add(previous.x / size.width, previous.y / size.height)
                            do {
                                val event = awaitPointerEvent()
                                // If the tracked pointer is missing from an event, the gesture
                                // ends with no tap reveal.
                                val current = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                                // This sums the segment lengths, not the straight-line
                                // displacement.
                                travelled += (current.position - previous).getDistance()
                                previous = current.position
                                current.consume()
                                coverage.add(previous.x / size.width, previous.y / size.height)
                                // Assigning a new list with the last stroke extended changes the
                                // state and triggers a redraw.
                                paths = paths.dropLast(1) + listOf(paths.last() + previous)
                                // The `triggered` flag stops repeat calls while coverage stays
                                // reached.
                                if (coverage.reached && !triggered) {
                                    reveal()
                                    triggered = true
                                }
                            } while (current.pressed)
                            // A press that moved less than 6 dp in total, e.g. 3 dp of jitter,
                            // counts as a tap. A longer drag that fell short of coverage reveals
                            // nothing.
                            if (!triggered && travelled < 6.dp.toPx()) reveal()
                        }
                    },
                    contentAlignment = Alignment.TopStart
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        drawRect(Brush.linearGradient(listOf(Color(0xFFF1CF7C), Color(0xFF996021), Color(0xFFE9BC67))))
                    }
                    Column(modifier = Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = "✋", color = Color(0xFF332109), fontSize = 20.sp)
                        // The `revealing` flag only changes this label.
                        Text(text = if (revealing) "正在揭晓…" else "刮一刮", color = Color(0xFF332109), fontSize = 13.sp)
                        Text(text = "$cost 银元 / 格", color = Color(0xFF493013), fontSize = 10.sp)
                    }
                    // These strokes are drawn after the labels, so they erase the labels too. The
                    // dot radius is 15% of the smaller side, matching the 30% line width, so a
                    // single-point stroke leaves a round hole.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        paths.forEach { path ->
                            path.firstOrNull()?.let { drawCircle(Color.Transparent, radius = size.minDimension * 0.15f, center = it, blendMode = BlendMode.Clear) }
                            path.zipWithNext().forEach { (a, b) ->
                                drawLine(Color.Transparent, a, b, strokeWidth = size.minDimension * 0.30f, cap = StrokeCap.Round, blendMode = BlendMode.Clear)
                            }
                        }
                    }
                }
            }
        }
    }
}
