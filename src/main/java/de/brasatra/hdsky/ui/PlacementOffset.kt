/*
 * Offset lambda that places content at the placement's x and y, truncating fractional pixels;
 * density is unused.
 */
package de.brasatra.hdsky.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private class PlacementOffset(
    private val placement: MenuPlacement
) : Function1<Density, IntOffset> {

    override fun invoke(density: Density): IntOffset {
        return IntOffset(
            placement.x.toInt(),
            placement.y.toInt()
        )
    }
}
