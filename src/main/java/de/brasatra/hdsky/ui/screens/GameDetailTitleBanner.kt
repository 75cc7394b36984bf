/*
 * A lazy list item that shows the channel banner for the selected game, keyed by its lowercased
 * enum name and titled by gameName.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

internal class GameDetailTitleBanner(
        private val state: PortalUiState,
) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
    ) {
        GameChannelBanner(state.selectedGame.name.lowercase(), gameName(state.selectedGame))
    }
}
