/*
 * A lazy list item that renders GameTableList for the selected game, passing along the full state,
 * the table-open callback and the action callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState

internal class GameDetailTables(
        private val state: PortalUiState,
        private val onOpenTable: (
            GameKind,
            GameTable,
            Boolean,
            Long,
        ) -> Unit,
        private val onAction: (String, Long, Long) -> Unit,
) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
    ) {
        // The selected game is passed on its own as well as inside the state.
        GameTableList(state.selectedGame, state, onOpenTable, onAction)
    }
}
