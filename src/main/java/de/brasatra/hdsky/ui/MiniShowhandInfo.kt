/*
 * Draws a compact card for one showhand game snapshot, holding no state of its own. The card shows
 * a header with the round and the street or phase, then a line for pot, base amount and current
 * bet, and a confirmation tally while showhand is active. After that come your own hidden-card
 * status and one row for each of up to eight players.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.screens.gamePhaseLabel

@Composable
fun MiniShowhandInfo(game: GameSnapshot) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // When streetNo is zero or below, the header shows the phase label instead of a
            // meaningless 0/streetCount.
            Text(
                "梭哈 #${game.roundId} · ${if (game.streetNo > 0) "第 ${game.streetNo}/${game.streetCount} 轮" else gamePhaseLabel(game.phase)}",
                color = HDSkyGold, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "奖池 ${formatNumber(game.pot)} · 底注 ${formatNumber(game.amount)} · 当前下注 ${formatNumber(game.currentBet)}",
                color = HDSkyText, fontSize = 10.sp,
            )
            if (game.showhandActive) {
                Text(
                    "梭哈进行中 · 已确认 ${game.showhandConfirmed}/${game.showhandRequired}",
                    color = HDSkyGold, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                )
            }
            // If the hand is marked seen but its text is blank, a viewed label stands in rather
            // than printing nothing.
            Text(
                if (game.selfSeen) "你的暗牌：${game.hand.ifBlank { "已查看" }} 👀" else "你的暗牌：尚未查看 🙈",
                color = if (game.selfSeen) HDSkyMint else HDSkyMuted, fontSize = 10.sp,
            )
            // Players past the eighth are dropped, and maxLines = 1 keeps each row to a single
            // line.
            game.players.take(8).forEach { player ->
                val status = player.status.ifBlank { if (player.folded) "已弃牌" else "等待操作" }
                Text(
                    "${player.order}. ${if (player.seen) "👀" else "🙈"} ${player.name}${if (player.isSelf) "（你）" else ""} · 投入 ${formatNumber(player.bet)} · $status",
                    color = if (player.isSelf) HDSkyCyan else HDSkyMuted,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
