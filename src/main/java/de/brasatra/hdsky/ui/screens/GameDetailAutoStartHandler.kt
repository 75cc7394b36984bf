/*
 * Turns the panel's three-argument auto-start callback into the app action by putting the selected
 * game first and passing a no-op result callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

internal class GameDetailAutoStartHandler(
        private val onSetGameAutoStart: (
            GameKind,
            Boolean,
            Long,
            Int,
            (Boolean) -> Unit,
        ) -> Unit,
        private val state: PortalUiState,
) : (Boolean, Long, Int) -> Unit {
    override fun invoke(
            enabled: Boolean,
            amount: Long,
            count: Int,
    ) {
        onSetGameAutoStart(state.selectedGame, enabled, amount, count, GameAutoStartNoOp)
    }
}
