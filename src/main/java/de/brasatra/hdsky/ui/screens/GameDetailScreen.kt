/*
 * Builds one game's page from PortalUiState.selectedGame. The shared header sits on top, and the
 * rest depends on the kind. HORSE hands everything below the header to HorseScreen. LUCKY shows
 * the banner, the lucky panel with free spins and a leaderboard. Every other kind shows the
 * banner, the table list, the auto settings and the leaderboard section. Actions go up through the
 * callbacks unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLeaderboardUiState

/**
 * One game's page: banner, tables with the start form, auto settings and leaderboard for the card
 * games, the wheel for 幸运轮盘 and the stable for 养马.
 */
@Composable
fun GameDetailScreen(
    state: PortalUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    onSetAutoSignup: (GameKind, Boolean, Long, Long, Int, (Boolean) -> Unit) -> Unit,
    onSetAutoStart: (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit,
    chatOpen: Boolean,
    onBack: () -> Unit,
    onSetChatOpen: (Boolean) -> Unit,
    onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    onAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    freeSpinsOnEntry: Int?,
    onFreeSpinsConsumed: () -> Unit,
    onRefresh: () -> Unit = {},
) {
    val kind = state.selectedGame
    Column(Modifier.fillMaxSize()) {
        // The header gets 0L as its numeric argument on every kind of page.
        FocusedGameHeader(kind, 0L, chatOpen, onBack, onSetChatOpen)
        // The horse screen replaces the lazy list entirely, and return@Column skips building it.
        if (kind == GameKind.HORSE) {
            HorseScreen(state = state, onAction = onHorseAction, onRaceAction = onHorseRaceAction, onRefresh = onRefresh)
            return@Column
        }
        // weight(1f) lets the list fill the height left under the header and scroll within it.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each GameDetail* call returns content that is then invoked with the LazyItemScope
            // receiver of its item.
            item { GameDetailTitleBanner(state)(this) }
            // freeSpinsOnEntry and onFreeSpinsConsumed reach only the lucky panel. The table kinds
            // instead take their leaderboard from gameLeaderboardState.snapshot.
            if (kind == GameKind.LUCKY) {
                item { GameDetailLuckyPanel(state, onAction, freeSpinsOnEntry, onFreeSpinsConsumed)(this) }
                item { GameDetailLeaderboard(gameLeaderboardState)(this) }
            } else {
                item { GameDetailTables(state, onOpenTable, onAction)(this) }
                item { GameDetailAutoSettings(state, onSetAutoSignup, onSetAutoStart)(this) }
                item { GameLeaderboardSection(kind, gameLeaderboardState.snapshot) }
            }
        }
    }
}
