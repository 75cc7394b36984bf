/*
 * Draws one seat at a game table as a row with an optional avatar followed by a column of text
 * lines. Which lines appear, and their sizes and colours, depend on the seat width, the Texas and
 * crowded flags, the game kind and whether the seat is the dealer. The caller supplies the labels
 * already formatted, and only the bet amount is formatted here. Crowded non-dealer seats show the
 * bet first and one detail line below it, while all other seats show the status first and then the
 * bet.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.readableGold

@Composable
internal fun TableSeatContent(
    seatWidth: Dp,
    texas: Boolean,
    crowded: Boolean,
    player: GamePlayer,
    dealer: Boolean,
    localAvatarPath: String?,
    kind: GameKind,
    playerName: String,
    amountLabel: String,
    totalLabel: String,
    stateLabel: String,
    compactStatus: String,
) {
    // Outer horizontal padding is 6dp only when the seat is at least 90dp wide and not both Texas
    // and crowded. For example, a 100dp crowded Texas seat and any 80dp seat both get 3dp.
    Row(
        Modifier
            .fillMaxSize()
            .padding(
                horizontal = if (seatWidth >= 90.dp && (!texas || !crowded)) 6.dp else 3.dp,
                vertical = 5.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(if (texas && crowded) 2.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar only on seats wide enough; the own seat falls back to the locally stored picture.
        if (seatWidth >= 90.dp) {
            // A blank player URL falls back to localAvatarPath only for the player's own seat when
            // that path is non-null, and otherwise an empty string is passed. Texas plus crowded
            // is checked first for the size, so a crowded Texas seat gets 12dp, another crowded
            // seat gets 20dp and an uncrowded seat gets 28dp.
            TableAvatar(
                player.name,
                player.avatarUrl.ifBlank { if (!player.isSelf || localAvatarPath == null) "" else localAvatarPath },
                dealer,
                if (texas && crowded) 12.dp else if (crowded) 20.dp else 28.dp,
            )
        }
        // The weight makes the text column take the width left after the avatar, so ellipsis and
        // clipping act within that space.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Dealer seats always reach the plain Text branch, whatever the kind. Texas seats
            // there use player.name, and other non-dealer seats use the caller's playerName.
            when {
                kind == GameKind.ZHAJINHUA && !dealer -> SeatPlayerName(player, crowded, !texas)
                kind == GameKind.SHOWHAND && !dealer -> ShowhandSeatPlayerName(player, crowded)
                else -> Text(
                    if (dealer) "庄 · ${player.name}" else if (texas) player.name else playerName,
                    color = HDSkyText,
                    fontSize = when {
                        // Zhajinhua reaches this branch only for the dealer, so these two sizes
                        // apply to dealer seats only.
                        kind == GameKind.ZHAJINHUA && crowded -> 9.sp
                        kind == GameKind.ZHAJINHUA -> 12.sp
                        crowded -> 8.sp
                        else -> 10.sp
                    },
                    fontWeight = if (kind == GameKind.ZHAJINHUA) FontWeight.ExtraBold else FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Bet and detail lines clip instead of showing an ellipsis, keeping the tiny crowded
            // text to a single line.
            if (crowded && !dealer) {
                Text(
                    "$amountLabel ${formatNumber(player.bet)}",
                    color = if (kind == GameKind.ZHAJINHUA) readableGold() else HDSkyMuted,
                    fontSize = if (kind == GameKind.ZHAJINHUA) 8.sp else 7.sp,
                    fontWeight = if (kind == GameKind.ZHAJINHUA) FontWeight.ExtraBold else FontWeight.Normal,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                )
                // Ten-and-a-half shows the hand total when known, otherwise the seat state.
                val detail = if (kind == GameKind.TENHALF && totalLabel.isNotBlank()) totalLabel else stateLabel
                // If both the total and the state are blank, only the bet line shows under the
                // name.
                if (detail.isNotBlank()) {
                    Text(
                        detail,
                        color = if (player.isCurrent) readableGold() else HDSkyMuted,
                        fontSize = 7.sp,
                        overflow = TextOverflow.Clip,
                        maxLines = 1,
                    )
                }
            } else {
                // This branch covers uncrowded seats and also crowded dealer seats. The status
                // turns gold when the seat is the current player.
                if (compactStatus.isNotBlank()) {
                    Text(
                        compactStatus,
                        color = if (player.isCurrent) readableGold() else HDSkyMuted,
                        fontSize = if (crowded) 7.sp else 9.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Dealer seats get no bet line in either branch.
                if (!crowded && !dealer) {
                    Text(
                        "$amountLabel ${formatNumber(player.bet)}",
                        color = if (kind == GameKind.ZHAJINHUA) readableGold() else HDSkyMuted,
                        fontSize = if (kind == GameKind.ZHAJINHUA) 9.sp else 8.sp,
                        fontWeight = if (kind == GameKind.ZHAJINHUA) FontWeight.ExtraBold else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
