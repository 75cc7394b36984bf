/*
 * Composes the auto-signup and auto-start panel for the selected game inside a lazy list item. It
 * reads the selected game and its config from PortalUiState and passes them to GameAutoSignupPanel
 * together with the busy flag. The two app callbacks are wrapped in handlers that add the selected
 * game before forwarding, so the panel only deals with amounts and counts.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.GameAutoSignupSettings
import de.brasatra.hdsky.model.GameAutoStartSettings
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

internal class GameDetailAutoSettings(
        private val state: PortalUiState,
        private val onSetGameAutoSignup: (GameKind, Boolean, Long, Long, Int, (Boolean) -> Unit) -> Unit,
        private val onSetGameAutoStart: (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit,
) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
    ) {
        val game = state.selectedGame
        val config = state.game
        // Fall back to defaults when no game snapshot is available.
        GameAutoSignupPanel(
            game,
            config?.autoSignup ?: GameAutoSignupSettings(),
            config?.minAmount ?: 100L,
            config?.maxAmount ?: 10000L,
            config?.autoStart ?: GameAutoStartSettings(),
            state.busy,
            GameDetailAutoSignupHandler(onSetGameAutoSignup, state),
            GameDetailAutoStartHandler(onSetGameAutoStart, state),
        )
    }
}
