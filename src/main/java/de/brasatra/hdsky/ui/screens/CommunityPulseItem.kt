/*
 * Keeps the portal state and a chat callback, and exposes a lazy-item lambda that draws
 * CommunityPulse.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

@Suppress("unused")
internal class CommunityPulseItem(
    private val state: PortalUiState,
    private val onOpenChat: () -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        CommunityPulse(state, onOpenChat)
    }
}
