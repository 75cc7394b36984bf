/*
 * Sets the layer's alpha to 1 - offset/100, clamped to 0..1: offset 40 gives 0.6, and offset 100
 * or more gives 0.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class FadeGraphicsLayerAction(
	private val offset: State<Float>,
) : (GraphicsLayerScope) -> Unit {
	override fun invoke(graphicsLayer: GraphicsLayerScope) {
		graphicsLayer.alpha = (1f - offset.value / 100f).coerceIn(0f, 1f)
	}
}
