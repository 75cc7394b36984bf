/*
 * Renders the Texas hold'em channel screen from a TexasUiState snapshot and forwards user actions
 * to TexasViewModel. Until the snapshot carries a game, it shows only the banner, any error and a
 * sync placeholder. After that it shows two equal-weight columns: the left holds round controls
 * and rules, the right holds history and the leaderboard. Every submit passes refreshWallet as its
 * completion callback. The amount text is state owned by the caller, read through amount and
 * changeAmount.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.TexasUiState
import de.brasatra.hdsky.ui.TexasViewModel
import de.brasatra.hdsky.ui.formatNumber

@Composable
fun TexasWideChannel(
    state: TexasUiState,
    model: TexasViewModel,
    amount: String,
    changeAmount: (String) -> Unit,
    openTable: () -> Unit,
    showHistory: (GameHistoryEntry) -> Unit,
    refreshWallet: () -> Unit,
) {
    val game = state.snapshot?.game
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        GameChannelBanner("texas", "德州扑克")
        if (state.error.isNotBlank()) Text(state.error, color = HDSkyDanger)
        // return@Column ends only this column's content, so the two-column body below is built
        // only once a game exists.
        if (game == null) { Text("正在同步德州扑克…", color = HDSkyMuted); return@Column }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                SectionCard {
                    Text("当前牌局 #${game.roundId} · ${game.phase}", color = HDSkyGold)
                    Text("奖池 ${formatNumber(game.pot)} · ${game.players.size} 人", color = HDSkyText)
                    // The create row appears only when no round is active.
                    if (!game.active) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Only digits are passed on as the amount
                        OutlinedTextField(amount, { value -> changeAmount(value.filter { it.isDigit() }) }, label = { Text("创建牌局金额") }, modifier = Modifier.weight(1f))
                        // An empty or non-numeric amount gives null from toLongOrNull, so the
                        // game's default amount is sent. For example, "" becomes game.amount. The
                        // button is disabled while busy or while a submission is pending.
                        Button(onClick = { model.submit("create", amount.toLongOrNull() ?: game.amount, refreshWallet) }, enabled = !state.busy && state.pending == null, colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold)) { Text("创建牌局") }
                    }
                    // Only the join, leave and begin entries become buttons, in actionMeta order.
                    // An amount of 0 or less falls back to game.amount.
                    game.actionMeta.filter { it.key in listOf("join", "leave", "begin") }.forEach { action ->
                        Button(onClick = { model.submit(action.key, action.amount.takeIf { it > 0L } ?: game.amount, refreshWallet) }, enabled = !state.busy && state.pending == null) { Text(action.label) }
                    }
                    if (game.active) OutlinedButton(onClick = openTable) { Text("进入牌桌") }
                    // This button is shown only while a submission is pending. It resubmits the
                    // pending action without an amount and is disabled only by busy.
                    state.pending?.let { pending -> TextButton({ model.submit(pending.action) { refreshWallet() } }, enabled = !state.busy) { Text("重新提交") } }
                    if (state.message.isNotBlank()) Text(state.message, color = HDSkyCyan)
                }
                // The !! cannot fail here, because game was read non-null from this same snapshot.
                SectionCard { Text("玩法规则", color = HDSkyGold); Text(state.snapshot!!.rules, color = HDSkyMuted) }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                GameHistoryPanel(game.history, "最近牌局")
                // The leaderboard's refresh callback calls refreshNow on the view model.
                TexasLeaderboard(state) { model.refreshNow() }
            }
        }
    }
}
