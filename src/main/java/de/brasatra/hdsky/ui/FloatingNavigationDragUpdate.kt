/*
 * Turns each drag delta into a change of the stored anchor, measured as a fraction of the travel
 * span on each axis.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class FloatingNavigationDragUpdate(
    private val travelX: Float,
    private val travelY: Float,
    private val position: MutableState<MenuAnchor>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        amount: Offset,
    ): Unit {
        // The change is consumed so other pointer handlers do not act on this move.
        change.consume()
        // With travelX 400, a 40 px drag adds 0.1 to x; a zero or negative span sets that axis to
        // 0f instead of dividing.
        position.value = MenuAnchor(
            x = if (travelX > 0f) position.value.x + amount.x / travelX else 0f,
            y = if (travelY > 0f) position.value.y + amount.y / travelY else 0f,
        ).sanitized()
    }
}
