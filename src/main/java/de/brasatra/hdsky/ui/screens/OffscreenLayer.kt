package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope

// Renders offscreen so the DstIn mask only affects the poster layer.
internal object OffscreenLayer : Function1<GraphicsLayerScope, Unit> {
    /**
     * Without offscreen compositing, DstIn would also erase whatever was drawn beneath the image.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.compositingStrategy = CompositingStrategy.Offscreen
    }
}
