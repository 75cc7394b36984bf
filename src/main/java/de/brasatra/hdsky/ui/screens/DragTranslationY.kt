/*
 * Shifts the item vertically by the shared drag offset, but only if isDragging was true when this
 * object was built; otherwise it stays at zero.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragTranslationY(
    private val isDragging: Boolean,
    private val dragOffset: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (isDragging) dragOffset.floatValue else 0f
    }
}
