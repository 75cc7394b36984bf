/*
 * Keeps the portal state and four callbacks, and exposes a lazy-list item lambda that draws
 * CommunityHero with them.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

@Suppress("unused")
internal class CommunityHeroItem(
    private val state: PortalUiState,
    private val onOpenWallet: () -> Unit,
    private val onDailyCheckin: () -> Unit,
    private val onOpenChat: () -> Unit,
    private val onOpenWatch: () -> Unit
) {
    /**
     * The lambda captures the constructor values, so changed state or callbacks need a new holder.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        CommunityHero(state, onOpenWallet, onDailyCheckin, onOpenChat, onOpenWatch)
    }
}
