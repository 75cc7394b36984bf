/*
 * Draws the Texas hold'em screens from one TexasUiState: the channel card, the player and history
 * lists, the table drawer and the betting dock at its bottom. Every button hands its action to
 * TexasViewModel, passing refreshWallet along for the model to use. Most action buttons stay
 * disabled while state.busy is set or a submission is pending. The pending row shows a retry and a
 * cancel for that stored submission, and both the card and the table drawer include it. The card
 * lists only join, leave and begin, while the dock lists every action except join.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.TexasUiState
import de.brasatra.hdsky.ui.TexasViewModel
import de.brasatra.hdsky.ui.formatNumber

/** Actions that belong to the channel (seat handling) rather than to the betting dock. */
private val TEXAS_SEAT_ACTIONS = listOf("join", "leave", "begin")

/** Channel overview: round, phase, pot, create with buy-in, join / leave / begin, rules. */
@Composable
fun TexasGameCard(
    state: TexasUiState,
    model: TexasViewModel,
    amount: String,
    onAmountChange: (String) -> Unit,
    openTable: () -> Unit,
    refreshWallet: () -> Unit,
) {
    val snapshot = state.snapshot
    val game = snapshot?.game
    SectionCard {
        GameChannelBanner("texas", "德州扑克")
        if (state.error.isNotBlank()) Text(state.error, color = HDSkyDanger)
        if (game == null) {
            Text("正在同步德州扑克…", color = HDSkyMuted)
            // Without a game, nothing below the sync hint is drawn, so no seat button or buy-in
            // field can appear.
            return@SectionCard
        }
        SectionTitle(
            "当前牌局 #${game.roundId}",
            "${gamePhaseLabel(game.phase)} · ${game.players.size} 人 · 盲注 ${formatNumber(snapshot.smallBlind)}/${formatNumber(snapshot.bigBlind)}",
            "奖池 ${formatNumber(game.pot)}",
        )
        // A new round can be created only while no game is active; the buy-in field and the create
        // button are hidden otherwise.
        if (!game.active) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = amount,
                    onValueChange = { value -> onAmountChange(value.filter { it.isDigit() }) },
                    label = { Text("买入") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Button(
                    onClick = { model.start(game.roundId, amount, refreshWallet) },
                    enabled = !state.busy && state.pending == null && (amount.toLongOrNull() ?: 0L) > 0L,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold),
                ) { Text("创建牌局") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Buttons keep the order of game.actionMeta; an action outside the three seat keys is
            // left to the dock.
            game.actionMeta.filter { it.key in TEXAS_SEAT_ACTIONS }.forEach { action ->
                Button(
                    onClick = { model.perform(action, game.roundId, refreshWallet) },
                    enabled = !state.busy && state.pending == null,
                ) { Text(texasActionLabel(action)) }
            }
            // The table can be opened only while the game is active.
            if (game.active) OutlinedButton(onClick = openTable) { Text("进入牌桌") }
        }
        TexasPendingRow(state, model, refreshWallet)
        Text("玩法规则", color = HDSkyGold, fontWeight = FontWeight.Bold)
        Text(snapshot.rules.ifBlank { "暂无规则说明" }, color = HDSkyMuted, fontSize = 12.sp)
    }
}

@Composable
private fun TexasPendingRow(state: TexasUiState, model: TexasViewModel, refreshWallet: () -> Unit) {
    if (state.message.isNotBlank()) Text(state.message, color = HDSkyCyan)
    state.pending?.let { pending ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Resubmits the stored action with its stored amount, so the retry repeats exactly
            // what failed.
            TextButton(onClick = { model.submit(pending.action, pending.amount, refreshWallet) }, enabled = !state.busy) { Text("重新提交") }
            TextButton(onClick = { model.cancel(pending, refreshWallet) }, enabled = !state.busy) { Text("放弃") }
        }
    }
}

@Composable
fun TexasPlayerSection(players: List<GamePlayer>) {
    SectionCard {
        SectionTitle("玩家", "座位与筹码", "${players.size} 人")
        // The count in the title still reads 0 people beside this empty hint.
        if (players.isEmpty()) Text("暂无玩家", color = HDSkyMuted, fontSize = 12.sp)
        players.forEach { GamePlayerRow(it) }
    }
}

@Composable
fun TexasHistorySection(
    history: List<GameHistoryEntry>,
    title: String?,
    onSelect: ((GameHistoryEntry) -> Unit)?,
) {
    SectionCard {
        GameHistoryPanel(history, title ?: "最近牌局")
        // Only the first three history entries get a view button, and none do when onSelect is
        // null.
        if (onSelect != null) history.take(3).forEach { entry -> TextButton(onClick = { onSelect(entry) }) { Text("查看 ${entry.title}") } }
    }
}

/** The table: felt with community cards, round line and the pending retry. */
@Composable
fun TexasSecondaryDrawer(
    state: TexasUiState,
    model: TexasViewModel,
    amount: String,
    onAmountChange: (String) -> Unit,
    refreshWallet: () -> Unit,
) {
    // With no snapshot yet the drawer draws nothing at all.
    val snapshot = state.snapshot ?: return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TexasFelt(snapshot)
        Text(
            "#${snapshot.game.roundId} · ${gamePhaseLabel(snapshot.game.phase)} · 奖池 ${formatNumber(snapshot.game.pot)} · 当前下注 ${formatNumber(snapshot.game.currentBet)}",
            color = HDSkyText,
            fontSize = 12.sp,
        )
        // The hand line appears only when the server sent a non-blank hand status.
        if (snapshot.game.handStatus.isNotBlank()) Text("我的牌型：${snapshot.game.handStatus}", color = HDSkyGold, fontSize = 12.sp)
        TexasPendingRow(state, model, refreshWallet)
    }
}

/** The dock at the bottom of the table: turn line, betting actions and emotes. */
@Composable
fun TexasPersistentDrawers(
    game: GameSnapshot,
    state: TexasUiState,
    model: TexasViewModel,
    refreshWallet: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rounds the remaining milliseconds up to whole seconds: 1500 ms gives (1500 + 999) / 1000
        // = 2, and 1 ms gives 1. An expired deadline of -2000 ms gives -1, clamped to 0. With no
        // deadline or no clock value, the seconds suffix is left off.
        val remain = if (game.deadlineAtMs > 0L && state.now > 0L) ((game.deadlineAtMs - state.now + 999) / 1_000).coerceAtLeast(0L) else null
        Text(
            (if (game.selfIsTurn) "现在轮到你操作" else if (game.selfJoined) "等待牌桌操作" else "观战中") + (remain?.let { " · ${it}秒" } ?: ""),
            color = if (game.selfIsTurn) HDSkyGold else HDSkyMuted,
            fontSize = 11.sp,
        )
        // Only join is removed here, so leave and begin still appear in the dock when the server
        // offers them.
        val actions = game.actionMeta.filter { it.key != "join" }
        if (actions.isEmpty()) Text("牌桌状态会自动同步", color = HDSkyMuted, fontSize = 11.sp)
        TexasActionButtons(actions, enabled = !state.busy && state.pending == null) { action ->
            model.submit(action.key, action.amount, refreshWallet)
        }
        // Emotes are offered only to a seated player, at most four of them, and are gated by
        // emoteBusy rather than by busy or pending.
        if (game.selfJoined && game.emotes.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                game.emotes.take(4).forEach { emote ->
                    OutlinedButton(onClick = { model.submit("emote:${emote.key}") }, enabled = !state.emoteBusy, modifier = Modifier.weight(1f)) {
                        Text("${emote.icon} ${emote.label}", fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }
        if (state.emoteMessage.isNotBlank()) Text(state.emoteMessage, color = HDSkyMuted, fontSize = 11.sp)
    }
}
