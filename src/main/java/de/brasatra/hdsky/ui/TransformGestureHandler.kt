/*
 * Applies pinch and drag gestures to the crop state, and does nothing while the controller is busy
 * or a save is preparing.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class TransformGestureHandler(
    private val controller: UnifiedAvatarController,
    private val scope: androidx.compose.ui.input.pointer.PointerInputScope,
    private val preparing: androidx.compose.runtime.MutableState<Boolean>,
    private val zoom: MutableState<Float>,
    private val x: MutableState<Float>,
    private val y: MutableState<Float>,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, z: Float, rotation: Float) {
        if (controller.busy || preparing.value) return
        // Zoom scales by multiplication and is clamped to 1..4, so 2 × 3 = 6 becomes 4.
        zoom.value = (zoom.value * z).coerceIn(1f, 4f)
        // With width 500, a pan.x of 125 moves x from 0 to -0.5, and the result is clamped to
        // -1..1.
        x.value = (x.value - pan.x / scope.size.width * 2f).coerceIn(-1f, 1f)
        y.value = (y.value - pan.y / scope.size.height * 2f).coerceIn(-1f, 1f)
    }
}
