package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameAction
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.screens.gameActionLabel

/** One button of the mini game centre. */
data class MiniActionSpec(val key: String, val label: String, val amount: Long)

private val ZHAJINHUA_FIRST_ROW = setOf("peek", "call", "raise")

/** 炸金花 actions for the overlay: the server's list without join/status, or its plain keys. */
fun zhajinhuaOverlayActions(snapshot: GameSnapshot): List<GameAction> =
    snapshot.actionMeta.filter { it.key != "join" && it.key != "status" }.ifEmpty {
        snapshot.actions.filter { it != "join" && it != "status" }.map { GameAction(it, gameActionLabel(it), snapshot.amount) }
    }

fun zhajinhuaOverlayActionText(action: GameAction, foldConfirm: Boolean): String =
    if (action.key == "fold" && foldConfirm) "确认弃牌" else action.label

/** 看牌 / 跟注 / 加注 share the first row; the others (弃牌, 比牌…) go below, two per row. */
fun <T> zhajinhuaOverlayActionRows(actions: List<T>, key: (T) -> String): List<List<T>> {
    val (first, rest) = actions.partition { key(it) in ZHAJINHUA_FIRST_ROW }
    return listOfNotNull(first.takeIf { it.isNotEmpty() }) + rest.chunked(2)
}

/** The newest settlement of the selected game. */
@Composable
fun MiniRecentSettlement(kind: GameKind, history: List<GameHistoryEntry>) {
    val entry = history.firstOrNull()
    Text(
        if (entry == null) "最近结算：暂无" else "最近结算：${entry.title} · ${entry.summary}",
        color = HDSkyMuted,
        fontSize = 10.sp,
        maxLines = 2,
    )
}

/** Compact 炸金花 card while the player sits at an active table. */
@Composable
fun MiniZhajinhuaTelegramCard(game: GameSnapshot, enabled: Boolean, onGameAction: (String, Long, Long) -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = HDSkyBackground.copy(alpha = 0.38f)) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("奖池 ${formatNumber(game.pot)} · 当前下注 ${formatNumber(game.currentBet)}", color = HDSkyGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                if (game.selfSeen) "你的牌：${game.hand.ifBlank { "已看牌" }} 👀" else "你的牌：未看牌 🙈",
                color = if (game.selfSeen) HDSkyMint else HDSkyText,
                fontSize = 11.sp,
            )
            Text(if (game.selfIsTurn) "现在轮到你操作" else "等待其他玩家操作", color = if (game.selfIsTurn) HDSkyGold else HDSkyMuted, fontSize = 10.sp)
            val actions = zhajinhuaOverlayActions(game)
            zhajinhuaOverlayActionRows(actions) { it.key }.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { action ->
                        Button(
                            onClick = { onGameAction(action.key, action.amount, game.roundId) },
                            enabled = enabled,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = if (action.destructive) HDSkyDanger else HDSkyCyan),
                        ) { Text(zhajinhuaOverlayActionText(action, game.foldConfirm), fontSize = 10.sp, maxLines = 1) }
                    }
                }
            }
        }
    }
}
