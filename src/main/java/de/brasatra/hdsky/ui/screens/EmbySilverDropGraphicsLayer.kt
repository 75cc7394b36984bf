/*
 * Applies a silver drop's layer transform. Bob tilts it by five degrees per unit, claiming shrinks
 * it to 90%, and urgency fades it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.graphics.GraphicsLayerScope

private class EmbySilverDropGraphicsLayer(
    private val bob: Float,
    private val drop: ActiveSilverDrop,
    private val urgency: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.rotationZ = bob * 5f
        layer.scaleX = if (drop.claiming) 0.9f else 1f
        layer.scaleY = if (drop.claiming) 0.9f else 1f
        // Urgency 1 gives alpha 0.55; urgency 0 keeps it opaque.
        layer.alpha = 1f - urgency * 0.45f
    }
}
