/*
 * Supplies the content of a lazy-list item by passing its five stored values unchanged to
 * LobbyHero. The LazyItemScope receiver lets it be called inside an item block, but the receiver
 * is not used.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState

internal class LobbyHeroItem(
    private val state: PortalUiState,
    private val lobbyState: GameLobbyUiState,
    private val chatOpen: Boolean,
    private val chatEnabled: Boolean,
    private val onChatToggle: (Boolean) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LobbyHero(state, lobbyState, chatOpen, chatEnabled, onChatToggle)
    }
}
