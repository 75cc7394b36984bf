/*
 * Renders game leaderboards in Compose as a compact top-three preview and a full section that
 * switches between today's board and the total board. Both look up a GameLeaderboardPair for the
 * game kind with pairFor and turn each row into a caption and a highlighted value with
 * leaderboardMetric, whose wording changes per kind. Ranks come from each row's position in the
 * list, starting at 1. The top three get their own badge colours, and full rows add a letter
 * avatar whose colour is chosen from the label's hash. Kinds that have no field in the snapshot
 * get a default-constructed pair instead of snapshot data.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameLeaderboardPair
import de.brasatra.hdsky.model.GameLeaderboardRow
import de.brasatra.hdsky.model.GameLeaderboardSnapshot
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber

/**
 * Uses only the total board, never today's, and shows at most its first three rows, so the order
 * of the rows in the data decides who appears.
 */
@Composable
fun GameLeaderboardPreview(
    kind: GameKind,
    snapshot: GameLeaderboardSnapshot,
    modifier: Modifier = Modifier
) {
    val pair = pairFor(kind, snapshot)
    val board = pair.total
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(17.dp),
        color = HDSkyBackground.copy(alpha = .42f),
        border = BorderStroke(1.dp, HDSkyGold.copy(alpha = .25f))
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            SectionTitle("总榜 TOP3", "复用 TG 榜单口径", "查看全部 ›")
            // With no rows it shows a waiting message instead of empty slots, so the preview never
            // draws rank badges without users.
            if (board.rows.isEmpty()) Text("排行榜同步中，暂不显示占位数据", color = HDSkyMuted, fontSize = 11.sp)
            else board.rows.take(3).forEachIndexed { index, row ->
                LeaderboardCompactRow(kind, index + 1, row)
            }
        }
    }
}

/**
 * A non-null pairOverride skips the snapshot lookup entirely, and the title defaults to the game
 * name followed by the word for leaderboard.
 */
@Composable
fun GameLeaderboardSection(
    kind: GameKind,
    snapshot: GameLeaderboardSnapshot,
    pairOverride: GameLeaderboardPair? = null,
    title: String = "${gameName(kind)}排行榜"
) {
    val pair = pairOverride ?: pairFor(kind, snapshot)
    // The tab state is remembered per kind and starts on today's board, so moving to another game
    // resets the view to today.
    var totalMode by remember(kind) { mutableStateOf(false) }
    val board = if (totalMode) pair.total else pair.today
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = HDSkyPanelSoft.copy(alpha = .9f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = .72f))
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            // The header falls back to a tab name when the board label is blank; for example, an
            // empty label in total mode shows "总榜".
            SectionTitle(title, "数据来自 VPS TG 榜单服务", board.label.ifBlank { if (totalMode) "总榜" else "今日榜" })
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(HDSkyBackground.copy(alpha = .4f))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tab sets the mode explicitly instead of toggling it, so tapping the tab
                // that is already selected changes nothing.
                LeaderboardTab("今日榜", !totalMode) { totalMode = false }
                LeaderboardTab("总榜", totalMode) { totalMode = true }
            }
            if (board.rows.isEmpty()) {
                Text("暂无可展示的榜单数据", color = HDSkyMuted, fontSize = 12.sp)
            } else {
                board.rows.take(10).forEachIndexed { index, row ->
                    LeaderboardRow(kind, index + 1, row)
                }
                // coerceAtMost(10) keeps the count in line with take(10): 25 rows report 10 users
                // shown, and 4 rows report 4.
                Text("已展示 ${board.rows.size.coerceAtMost(10)} 名用户 · 结算后自动同步", color = HDSkyMuted, fontSize = 10.sp)
            }
        }
    }
}

/**
 * This is a RowScope extension so the tab can use weight(1f), which makes the two tabs split the
 * row evenly. The selected tab gets a cyan tint and border, and the other tab is transparent with
 * no border.
 */
@Composable
fun RowScope.LeaderboardTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .weight(1f)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) HDSkyCyan.copy(alpha = .2f) else Color.Transparent,
        border = if (selected) BorderStroke(1.dp, HDSkyCyan.copy(alpha = .65f)) else null
    ) {
        Text(label, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = if (selected) HDSkyCyan else HDSkyMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * This one-line row for the preview has no avatar or card; the label takes the spare width and is
 * cut off with an ellipsis.
 */
@Composable
private fun LeaderboardCompactRow(kind: GameKind, rank: Int, row: GameLeaderboardRow) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RankBadge(rank)
        Text(row.label, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(leaderboardMetric(kind, row).first, color = HDSkyMuted, fontSize = 11.sp)
        Text(leaderboardMetric(kind, row).second, color = HDSkyGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Maps the metric pair onto the display row, with the first element as the subtitle and the second
 * as the highlighted value.
 */
@Composable
private fun LeaderboardRow(kind: GameKind, rank: Int, row: GameLeaderboardRow) {
    LeaderboardDisplayRow(
        rank = rank,
        label = row.label,
        subtitle = leaderboardMetric(kind, row).first,
        value = leaderboardMetric(kind, row).second
    )
}

/**
 * Takes strings that are already formatted, so it needs no GameKind and can draw any ranked line
 * with a badge, an avatar, two lines of text and a value.
 */
@Composable
fun LeaderboardDisplayRow(rank: Int, label: String, subtitle: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = .35f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = .52f))
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            RankBadge(rank)
            BoxAvatar(label)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(label, color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
            }
            Text(value, color = HDSkyGold, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

@Composable
private fun RankBadge(rank: Int) {
    // Ranks 1 to 3 get gold, silver-like and bronze-like tints, and every other rank, including
    // zero or negative values, uses the muted colour.
    val color = when (rank) {
        1 -> HDSkyGold
        2 -> Color(0xFFC5D3DD)
        3 -> Color(0xFFE6A46A)
        else -> HDSkyMuted
    }
    // The number sits in a fixed 27dp circle, and the top padding pushes it down inside that
    // circle.
    Text(rank.toString(), modifier = Modifier.size(27.dp).clip(CircleShape).background(color.copy(alpha = .15f)).padding(top = 5.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
}

/**
 * Masking with 0x7fffffff clears the sign bit, so the remainder is always 0 to 3. For example, a
 * hash of -5 becomes 2147483643, and 2147483643 % 4 = 3, which picks the fourth colour. The avatar
 * shows the label's first character, or "?" when the label is empty.
 */
@Composable
private fun BoxAvatar(label: String) {
    // Colour is picked from the label's hash so the same user keeps the same avatar colour
    val color = listOf(HDSkyCyan, HDSkyGold, Color(0xFFB6A5FF), Color(0xFF8EE0BF)).getOrElse(((label.hashCode() and 0x7fffffff) % 4)) { HDSkyCyan }
    Text(label.firstOrNull()?.toString() ?: "?", modifier = Modifier.size(30.dp).clip(CircleShape).background(color.copy(alpha = .2f)).padding(top = 5.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

/**
 * Only ZHAJINHUA, TENHALF and LUCKY read boards from the snapshot, while SHOWHAND, HORSE and DICE
 * get a fresh default pair.
 */
private fun pairFor(kind: GameKind, snapshot: GameLeaderboardSnapshot): GameLeaderboardPair = when (kind) {
    GameKind.ZHAJINHUA -> snapshot.zhajinhua
    GameKind.SHOWHAND -> GameLeaderboardPair()
    GameKind.TENHALF -> snapshot.tenhalf
    GameKind.LUCKY -> snapshot.lucky
    GameKind.HORSE, GameKind.DICE -> GameLeaderboardPair()
}

/**
 * Returns a caption and a value: games played for the two card games, wins for TENHALF, and spins
 * with the silver gain for LUCKY. HORSE and DICE get an empty caption.
 */
private fun leaderboardMetric(kind: GameKind, row: GameLeaderboardRow): Pair<String, String> = when (kind) {
    GameKind.ZHAJINHUA -> "${row.games} 局" to signedAmount(row.netAmount)
    GameKind.SHOWHAND -> "${row.games} 局" to signedAmount(row.netAmount)
    GameKind.TENHALF -> "${row.wins} 胜" to signedAmount(row.netAmount)
    GameKind.LUCKY -> "${row.spins} 抽" to "+${formatNumber(row.silverGain)}"
    GameKind.HORSE, GameKind.DICE -> "" to signedAmount(row.netAmount)
}

/**
 * Zero counts as non-negative and gets the plus sign, while negative values get no added prefix
 * and depend on formatNumber for their minus sign.
 */
private fun signedAmount(value: Long): String = (if (value >= 0) "+" else "") + formatNumber(value)
