/*
 * Renders the player's own hand as a card panel for one game snapshot. A status string is derived
 * first from the game kind and snapshot. Substring checks on that status choose the accent colour
 * and shadow. The same status then feeds the header row and the footer line. When no card faces
 * are known, face-down backs stand in for the player's card count.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft

@Composable
fun GameHandPanel(
    kind: GameKind,
    game: GameSnapshot,
    animateSelfAction: Boolean = false
) {
    // With cards empty and selfCardCount 3, three backs are drawn; once any face is known, no
    // backs are shown.
    val faceDownCount = if (game.cards.isEmpty()) game.selfCardCount else 0
    // The first match wins: an unseen ZHAJINHUA hand shows the unseen text even if handStatus is
    // set, then handStatus, then the total with a points suffix.
    val status = when {
        kind == GameKind.ZHAJINHUA && !game.selfSeen -> "未看牌"
        game.handStatus.isNotBlank() -> game.handStatus
        game.selfTotal.isNotBlank() -> "${game.selfTotal} 点"
        else -> "等待发牌"
    }
    // This is plain text matching, so it only fires when the status text itself contains one of
    // these markers.
    val special = status.contains("豹子") ||
        status.contains("同花顺") ||
        status.contains("5 小") ||
        status.contains("十点半")
    val danger = status.contains("爆牌")
    val accent = when {
        // Danger is tested first, so a status holding both a bust and a special marker is coloured
        // as danger.
        danger -> HDSkyDanger
        special -> HDSkyGold
        else -> HDSkyCyan
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.94f),
        shadowElevation = if (special) 8.dp else 2.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.65f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (kind == GameKind.ZHAJINHUA) "我的牌面" else "我的手牌",
                    color = HDSkyCyan,
                    fontWeight = FontWeight.Bold
                )
                // For TENHALF with a total, the header shows points even when status carries
                // handStatus text, so the header and footer can differ.
                Text(
                    if (kind == GameKind.TENHALF && game.selfTotal.isNotBlank()) {
                        "${game.selfTotal} 点"
                    } else {
                        status
                    },
                    color = accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            PlayingCardHand(
                cards = game.cards,
                hiddenCount = faceDownCount,
                size = PlayingCardSize.HERO,
                animate = animateSelfAction
            )
            // The footer takes the danger colour on bust and is muted otherwise, never gold.
            Text(
                text = status,
                color = if (danger) HDSkyDanger else HDSkyMuted,
                fontSize = 11.sp
            )
        }
    }
}
