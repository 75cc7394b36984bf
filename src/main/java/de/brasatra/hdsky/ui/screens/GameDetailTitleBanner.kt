package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

private class GameDetailTitleBanner(
        private val state: PortalUiState,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
            scope: LazyItemScope,
    ) {
        // The selected game is read on each composition, so the banner follows the current
        // selection.
        GameChannelBanner(state.selectedGame.name.lowercase(), state.selectedGame.gameName())
    }
}
