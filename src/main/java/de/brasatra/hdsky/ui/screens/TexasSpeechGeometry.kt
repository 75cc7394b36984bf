/*
 * Computes where seat speech bubbles sit, both vertically and horizontally.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun texasSpeechTop(bodyHeight: Dp): Dp = -bodyHeight - 12.dp
fun texasSpeechEdge(seatWidth: Dp, pointLeft: Boolean): Dp {
    // A seat width of 61dp gives (61-37)/4 = 6dp, and any width below 41dp floors at 1dp.
    val edge = minOf(8.dp, ((seatWidth - 37.dp) / 4).coerceAtLeast(1.dp))
    return if (pointLeft) edge else seatWidth - edge
}
