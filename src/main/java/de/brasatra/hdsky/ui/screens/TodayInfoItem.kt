/*
 * Exposes a lazy-item lambda that shows TodayInfoPanel for the state's todayInfo and passes the
 * free-spins callback through.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

@Suppress("unused")
internal class TodayInfoItem(
    private val state: PortalUiState,
    private val onOpenFreeSpins: () -> Unit
) {
    /**
     * Only todayInfo is read from the state.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        TodayInfoPanel(state.todayInfo, onOpenFreeSpins)
    }
}
