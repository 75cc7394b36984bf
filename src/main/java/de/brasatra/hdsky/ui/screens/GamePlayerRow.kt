/*
 * Draws one game player as a rounded card row, typically one per player in a list. GamePlayerRow
 * reads only the GamePlayer it is given and derives every visual choice from it: the border
 * accent, the dimming, the badges, the subtitle and the right-aligned bet. The private helpers
 * hold no state. OrderBadge and StatusBadge are small composables for the seat number and the pill
 * labels. playerTitle and sourceLabel turn the player's source string into a title prefix and a
 * subtitle label.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

@Composable
fun GamePlayerRow(player: GamePlayer) {
    // A player who is not alive counts as folded. This flag dims the whole card and decides which
    // status badges appear.
    val folded = !player.alive
    // Branch order sets precedence: a player who is both current and self gets the gold accent,
    // not the cyan one.
    val accent = when {
        player.isCurrent -> HDSkyGold.copy(alpha = 0.75f)
        player.isSelf -> HDSkyCyan.copy(alpha = 0.48f)
        else -> HDSkyMuted.copy(alpha = 0.18f)
    }
    // The alpha modifier dims the whole card, including its border, badges and bet, not just the
    // text.
    Surface(
        modifier = Modifier.fillMaxWidth().alpha(if (folded) 0.48f else 1f),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyBackground.copy(alpha = 0.48f),
        border = BorderStroke(1.dp, accent),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OrderBadge(player.order, player.isCurrent)
            // weight(1f) gives this column the leftover width, so the bet keeps its natural width
            // on the right and long titles are cut with an ellipsis instead.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        playerTitle(player),
                        color = if (player.isCurrent) HDSkyGold else HDSkyText,
                        fontWeight = if (player.isCurrent || player.isSelf) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The seen badge is hidden once folded, so a folded player shows only the fold
                    // badge, plus the current badge if it applies.
                    if (player.seen && !folded) StatusBadge("已看牌", HDSkyMint)
                    if (folded) StatusBadge("已弃牌", HDSkyMint)
                    if (player.isCurrent) StatusBadge("当前操作", HDSkyGold)
                }
                // A blank status falls back to the fixed placeholder text, and sourceLabel never
                // returns blank, so this line always has content on both sides of the dot.
                Text(
                    text = "${sourceLabel(player.source)} · ${player.status.ifBlank { "等待操作" }}",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                formatNumber(player.bet),
                color = HDSkyText,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun OrderBadge(order: Int, current: Boolean) {
    Box(
        modifier = Modifier.size(30.dp).clip(CircleShape).background(HDSkyBackground.copy(alpha = 0.35f)).border(1.dp, if (current) HDSkyGold else HDSkyMuted.copy(alpha = 0.22f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // An order of zero or below shows a dash, e.g. 0 gives "—" while 3 gives "3".
        Text(if (order > 0) order.toString() else "—", color = if (current) HDSkyGold else HDSkyMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun StatusBadge(label: String, color: Color) {
    // A 999dp corner radius is larger than half the badge height, so the shape clamps to a full
    // pill at any text size.
    Text(
        label,
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(color.copy(alpha = 0.11f)).padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/**
 * Only "app" and "web" get an emoji prefix. For example, source "web", isSelf true and name "P1"
 * give "🌐 你 · P1".
 */
private fun playerTitle(player: GamePlayer): String {
    val source = when (player.source) {
        "app" -> "📱 "
        "web" -> "🌐 "
        else -> ""
    }
    val self = if (player.isSelf) "你 · " else ""
    return source + self + player.name
}

/**
 * A blank source maps to "TG", the same as "telegram". Any other unknown value is shown verbatim.
 */
private fun sourceLabel(source: String) = when (source) {
    "app" -> "APP"
    "web" -> "网页"
    "telegram" -> "TG"
    else -> source.ifBlank { "TG" }
}
