/*
 * Turns the panel's four-argument auto-signup callback into the app action by putting the selected
 * game first and passing a no-op result callback, so the success flag is dropped.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

internal class GameDetailAutoSignupHandler(
        private val onSetGameAutoSignup: (
            GameKind,
            Boolean,
            Long,
            Long,
            Int,
            (Boolean) -> Unit,
        ) -> Unit,
        private val state: PortalUiState,
) : (Boolean, Long, Long, Int) -> Unit {
    override fun invoke(
            enabled: Boolean,
            minAmount: Long,
            maxAmount: Long,
            times: Int,
    ) {
        // The game is read from the stored state object at the moment of the call.
        onSetGameAutoSignup(state.selectedGame, enabled, minAmount, maxAmount, times, GameAutoSignupNoOp)
    }
}
