/*
 * Draws three parts of a game table: the centre text of the felt with a slot for the caller's
 * cards, a pill badge for a seat's last move, and a list of players who have left the felt. Each
 * composable only reads the values passed in and formats amounts with formatNumber. None of them
 * keeps state or calls back.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.readableGold

/** Middle of the felt: phase, pot and stake, then the caller's centre cards (Texas). */
@Composable
internal fun GameFeltCenterContent(
    tableShape: RoundedCornerShape,
    zhaTable: Boolean,
    showhandTable: Boolean,
    game: GameSnapshot,
    texas: Boolean,
    centerCards: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The round number is shown only when roundId is positive. For example, roundId 12
            // gives "#12 · " followed by the phase label, while a roundId of 0 shows the phase
            // label alone.
            Text(
                if (game.roundId > 0) "#${game.roundId} · ${gamePhaseLabel(game.phase)}" else gamePhaseLabel(game.phase),
                color = HDSkyText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("奖池 ${formatNumber(game.pot)}", color = readableGold(), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            // The first matching branch wins, so the order matters. A showhand table past street 0
            // shows the street counter, for example streetNo 2 and streetCount 4 give "第 2/4 轮".
            // At street 0 the same table falls to the ante line it shares with zha tables. Texas
            // gets an empty string, and every other table shows amount as the betting cap.
            val stake = when {
                showhandTable && game.streetNo > 0 -> "第 ${game.streetNo}/${game.streetCount} 轮 · 当前下注 ${formatNumber(game.currentBet)}"
                zhaTable || showhandTable -> "底注 ${formatNumber(game.amount)} · 当前下注 ${formatNumber(game.currentBet)}"
                texas -> ""
                else -> "下注上限 ${formatNumber(game.amount)}"
            }
            // The blank Texas case is dropped here, because an empty Text would still take up a
            // line and a spacing gap.
            if (stake.isNotBlank()) Text(stake, color = HDSkyMuted, fontSize = 10.sp)
            // The cards come last, under the stake line, and are drawn by whatever composable the
            // caller passes in.
            centerCards()
        }
    }
}

/** The last move of a seat ("跟注 +3,000"), under the seat. */
@Composable
internal fun OperationBadge(label: String, maxWidth: Dp, strong: Boolean) {
    // The 999 dp corner radius is larger than any badge height, so the shape is clamped into a
    // full pill. widthIn caps the badge at maxWidth, and the single-line text then ends in an
    // ellipsis.
    Surface(
        modifier = Modifier.padding(top = 3.dp).widthIn(max = maxWidth),
        shape = RoundedCornerShape(999.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, readableGold().copy(alpha = 0.6f)),
    ) {
        // strong changes only the font size and weight. The colour stays the same gold as the
        // border, which is drawn at 60% alpha.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = readableGold(),
            fontSize = if (strong) 10.sp else 9.sp,
            fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Players that left the felt (folded or out), listed under the table. */
@Composable
internal fun ZhajinhuaChildTable(players: List<GamePlayer>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The header counts every player passed in, so an empty list shows a count of 0 and no
        // rows.
        Text("已离桌 ${players.size} 人", color = HDSkyMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        players.forEach { player ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A weight with fill = false lets a long name shrink to leave room for the bet
                // text, without stretching a short name.
                Text(zhajinhuaPlayerLabel(player), color = HDSkyText, fontSize = 11.sp, modifier = Modifier.weight(1f, fill = false))
                // A blank status falls back to the folded label, so a player with no status text
                // is shown as folded.
                Text("${formatNumber(player.bet)} · ${player.status.ifBlank { "已弃牌" }}", color = HDSkyMuted, fontSize = 11.sp)
            }
        }
    }
}
