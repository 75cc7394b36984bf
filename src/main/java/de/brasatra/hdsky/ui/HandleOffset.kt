/*
 * Offset lambda that turns the fractional anchor into pixels, reading the anchor state on each
 * call; density is unused.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private class HandleOffset(
    private val travelX: Float,
    private val travelY: Float,
    private val positionDelegate: MutableState<MenuAnchor>
) : Function1<Density, IntOffset> {

    // The anchor holds fractions of the available travel distance.
    override fun invoke(density: Density): IntOffset {
        // For example, x 0.5 with travelX 300 gives 150 px, with fractions truncated toward zero.
        return IntOffset(
            (positionDelegate.value.x * travelX).toInt(),
            (positionDelegate.value.y * travelY).toInt()
        )
    }
}
