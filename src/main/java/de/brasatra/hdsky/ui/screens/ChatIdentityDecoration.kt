/*
 * Draws two chat identity decorations in Compose: a bold one-line name filled with a rainbow
 * gradient, and a small "TG" badge that shows a first name in a popup. The name's gradient comes
 * from a hue phase that an infinite transition sweeps from 0 to 360 degrees, unless reduced motion
 * is on, with saturation and brightness picked from the background's luminance. The badge keeps a
 * local showName flag that hover events set and taps toggle, and it shows the popup only while
 * that flag is true and the trimmed name is not empty.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun RainbowChatName(name: String, compact: Boolean, modifier: Modifier = Modifier) {
    val reducedMotion = rememberReducedMotion()
    val transition = rememberInfiniteTransition(label = "rainbow-id")
    // With reduced motion the phase stays at 0, so the gradient does not move. Otherwise the value
    // runs linearly from 0 to 1 over 7000 ms and restarts, and times 360 it becomes degrees, so
    // one full hue cycle takes seven seconds.
    val phase = if (reducedMotion) 0f else transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 7000, easing = LinearEasing)),
        label = "rainbow-phase",
    ).value * 360f
    // Backgrounds with luminance above 0.5 count as light; the badge color below uses the same
    // test.
    val isLightBackground = HDSkyBackground.luminance() > 0.5f
    // Seven hue stops 60 degrees apart, shifted by the animated phase; saturation and
    // brightness are chosen to stay readable on a light or dark background.
    val saturation = if (isLightBackground) 0.88f else 0.48f
    val value = if (isLightBackground) 0.58f else 1f
    // Stop 6 gives 360 + phase, which wraps to the same hue as stop 0, so the gradient starts and
    // ends on one color. For example, phase 90 gives hues 90, 150, 210, 270, 330, 30 and 90.
    val gradient = Brush.linearGradient(
        colors = (0..6).map { index -> Color.hsv((index * 60f + phase) % 360f, saturation, value) },
    )
    Text(
        text = name,
        modifier = modifier,
        fontSize = if (compact) 11.sp else 12.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = TextStyle(brush = gradient),
    )
}

@Composable
fun TelegramNameBadge(firstName: String) {
    // Keying remember on firstName hides the popup again whenever the name changes.
    var showName by remember(firstName) { mutableStateOf(false) }
    val trimmedName = firstName.trim()
    val density = LocalDensity.current
    // Centers the popup above the badge, clamped to the window, and flips it below
    // when there is no room above. Hover shows the name; a tap toggles it.
    val popupPositionProvider = remember(density) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // The provider is remembered per density, so this 8 dp gap is converted to pixels
                // again when the density changes.
                val gap = with(density) { 8.dp.roundToPx() }
                // Worked example: anchor left 100 and width 20 with a popup 80 wide gives 100 +
                // (-60 / 2) = 70.
                val centeredX = anchorBounds.left + ((anchorBounds.width - popupContentSize.width) / 2)
                // coerceAtLeast(0) keeps the range valid when the popup is wider than the window,
                // which pins x to 0.
                val x = centeredX.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                val aboveY = anchorBounds.top - popupContentSize.height - gap
                // A negative aboveY means the popup would start above the window's top edge, so it
                // goes below the anchor instead.
                val y = if (aboveY >= 0) aboveY else anchorBounds.bottom + gap
                return IntOffset(x, y)
            }
        }
    }
    Box {
        // A tap only toggles the flag when the trimmed name is non-empty. On a light background
        // the badge uses a fixed color instead of HDSkyGold.
        Text(
            text = "TG",
            modifier = Modifier
                .pointerInput(trimmedName) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            when (event.type) {
                                PointerEventType.Enter -> showName = trimmedName.isNotEmpty()
                                PointerEventType.Exit -> showName = false
                            }
                        }
                    }
                }
                .clickable(enabled = trimmedName.isNotEmpty()) { showName = !showName }
                .padding(3.dp),
            color = if (HDSkyBackground.luminance() > 0.5f) Color(0xFF875300) else HDSkyGold,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
        if (showName && trimmedName.isNotEmpty()) {
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { showName = false },
                properties = PopupProperties(focusable = false, dismissOnClickOutside = true),
            ) {
                Surface(shape = RoundedCornerShape(8.dp), color = HDSkyPanel) {
                    Text(
                        text = trimmedName,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                        color = HDSkyText,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
