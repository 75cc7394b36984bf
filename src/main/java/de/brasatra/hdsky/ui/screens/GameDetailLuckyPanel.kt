/*
 * A lazy list item that passes the portal state, the action callback, the optional free-spin
 * prefill and its consume callback unchanged to LuckyPanel.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

internal class GameDetailLuckyPanel(
        private val state: PortalUiState,
        private val onAction: (String, Long, Long) -> Unit,
        private val freeSpinPrefill: Int?,
        private val onConsumeFreeSpinPrefill: () -> Unit,
) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
    ) {
        LuckyPanel(state, onAction, freeSpinPrefill, onConsumeFreeSpinPrefill)
    }
}
