/*
 * Renders one lobby slot by picking a card from the entry. Three entries get their own cards, and
 * the rest become a generic game card when they map to a GameKind. For those, each per-kind
 * callback is wrapped in a small action object that pins the kind, so the card passes only table
 * and bet arguments.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState

internal class LobbyEntryContent(
    private val entry: LobbyEntry,
    private val onOpenTexas: () -> Unit,
    private val state: PortalUiState,
    private val onWalletRefresh: () -> Unit,
    private val onOpenDice: () -> Unit,
    private val onOpenScratch: () -> Unit,
    private val lobbyState: GameLobbyUiState,
    private val onOpenGame: (GameKind) -> Unit,
    private val onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    private val onCreateTable: (GameKind, Long) -> Unit,
    private val onStartHorseRace: (Long) -> Unit,
) {
    @Composable
    fun BoxScope.Content() {
        when (entry) {
            // Without an account, the UID falls back to 0L.
            LobbyEntry.TEXAS -> TexasLobbyEntry(onOpenTexas, state.account?.hdskyUid ?: 0L, onWalletRefresh)
            LobbyEntry.DICE -> DiceLobbyCard(onOpenDice)
            LobbyEntry.SCRATCH -> ScratchLobbyCard(onOpenScratch)
            else -> entry.gameKind?.let { kind ->
                val snapshot = lobbyState.games[kind]
                // A card counts as selected only when its kind matches the portal's selected game.
                val runnable = kind == state.selectedGame
                val lobbyLoading = lobbyState.loading
                val busy = state.busy
                // Keyed on the callback and kind, so recompositions reuse the same action object
                // until either changes, keeping the card's callback parameters stable.
                val open = remember(onOpenGame, kind) {
                    OpenGameAction(onOpenGame, kind)
                }
                val openTable = remember(onOpenTable, kind) {
                    OpenTableAction(onOpenTable, kind)
                }
                val createTable = remember(onCreateTable, kind) {
                    CreateTableAction(onCreateTable, kind)
                }
                LobbyGameCard(
                    kind = kind,
                    snapshot = snapshot,
                    selected = runnable,
                    loading = lobbyLoading,
                    busy = busy,
                    onOpenGame = open,
                    onOpenTable = openTable,
                    onCreateTable = createTable,
                    onStartHorseRace = onStartHorseRace,
                )
            }
        }
    }
}
