/*
 * Builds the screen for one round. It shows the header, then either a sync note or a scrolling
 * column with the felt, the own hand and, for Zhajinhua only, the cloud lines, then the action
 * dock and at most one settlement dialog. Each action is sent with the amount found in actionMeta
 * and the round id from the snapshot, with the route's roundId used when the snapshot has none.
 * The saveable shownSettlement key is reset for each roundId and keeps a dismissed settlement from
 * opening again.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyMuted

/**
 * One table: felt with seats, own hand, cloud lines (炸金花), the action dock with its countdown and
 * the settlement dialog once the round is settled.
 */
@Composable
fun GameTableScreen(
    state: PortalUiState,
    avatarPath: String?,
    roundId: Long,
    chatOpen: Boolean,
    onBack: () -> Unit,
    onShowRound: (Long?) -> Unit,
    onSetChatOpen: (Boolean) -> Unit,
    onAction: (String, Long, Long) -> Unit,
    onEmote: (String, Long) -> Unit,
) {
    val kind = state.selectedGame
    val game = state.game
    // The settlement shown last, so it is not shown again for the same round.
    var shownSettlement by rememberSaveable(roundId) { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        FocusedGameHeader(kind, roundId, chatOpen, onBack, onSetChatOpen)
        // Without a snapshot only the header and the sync note are shown. Returning from the
        // Column lambda also skips the dock and the dialog.
        if (game == null) {
            Text("正在同步牌桌状态…", color = HDSkyMuted, modifier = Modifier.padding(16.dp))
            return@Column
        }
        // weight(1f) gives the scrolling part whatever space the header and dock leave, so the
        // dock stays pinned below it.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GameFeltTable(game, kind, avatarPath, state.gameAnimationToken)
            // The hand animates only when the pending animation belongs to this game kind.
            if (game.selfJoined) GameHandPanel(kind, game, state.gameAnimationKind == kind)
            if (kind == GameKind.ZHAJINHUA) GameCloudLinePanel(game, !state.busy, onEmote)
        }
        // A key missing from actionMeta sends an amount of 0. A snapshot roundId of 0 or less is
        // replaced by the route's roundId, so a snapshot value of 0 with route 57 sends 57.
        GameActionDock(game, enabled = !state.busy) { key ->
            val amount = game.actionMeta.firstOrNull { it.key == key }?.amount ?: 0L
            onAction(key, amount, game.roundId.takeIf { it > 0L } ?: roundId)
        }
        // The id of the settlement already dismissed is passed to the lookup, together with the
        // round.
        settlementForRound(game.history, roundId, shownSettlement)?.let { entry ->
            GameSettlementDialog(entry) {
                shownSettlement = entry.id
                // After the settlement the table is left unless the snapshot still holds it.
                val stillThere = game.roundId == roundId || game.tables.any { it.roundId == roundId }
                // A selectedTableId of 0 or less is passed on as null.
                if (!stillThere) onShowRound(game.selectedTableId.takeIf { it > 0L })
            }
        }
    }
}
