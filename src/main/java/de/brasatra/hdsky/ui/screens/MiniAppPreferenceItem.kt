/*
 * A lazy-list item that passes the mini-app opacity, its change callback, the overlay-permission
 * flag and the enable-overlay action to MiniAppPreferenceCard unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MiniAppPreferenceItem(
    private val miniAppOpacity: Float,
    private val onMiniAppOpacityChange: (Float) -> Unit,
    private val systemOverlayAllowed: Boolean,
    private val onEnableSystemOverlay: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MiniAppPreferenceCard(
            miniAppOpacity = miniAppOpacity,
            onMiniAppOpacityChange = onMiniAppOpacityChange,
            systemOverlayAllowed = systemOverlayAllowed,
            onEnableSystemOverlay = onEnableSystemOverlay,
        )
    }
}
