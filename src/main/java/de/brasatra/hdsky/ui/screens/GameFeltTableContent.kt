/*
 * Draws a card-game table inside a constrained box: a felt surface sized by table type, with
 * centre content drawn on it, and then every seat placed over it. For ten-and-a-half, an extra
 * dealer seat is built from the snapshot. Otherwise the player list goes through rotateSelfFirst.
 * The local player's entry is merged with the snapshot's own card data before placement. Texas
 * games take positions and sizes from texasSeatLayout, while other kinds use tableSeatPositions
 * and one shared seatSize.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.TexasDisplayAction
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.readableGold

@Composable
internal fun BoxWithConstraintsScope.GameFeltTableContent(
    tenhalfTable: Boolean,
    showhandTable: Boolean,
    squareTable: Boolean,
    tableShape: RoundedCornerShape,
    tablePlayers: List<GamePlayer>,
    kind: GameKind,
    zhaTable: Boolean,
    game: GameSnapshot,
    localAvatarPath: String?,
    animationToken: Long,
    texas: Boolean,
    centerCards: @Composable () -> Unit,
    texasAction: TexasDisplayAction?
) {
        // The first true flag picks the height, so tenhalfTable wins over showhandTable, and both
        // win over squareTable. With no flag set the height is 274dp.
        Surface(modifier = Modifier.fillMaxWidth().height(if (tenhalfTable) 330.dp else if (showhandTable) 310.dp else if (squareTable) 286.dp else 274.dp).align(Alignment.Center), shape = tableShape, color = gameFeltColor(), shadowElevation = 10.dp, border = BorderStroke(2.dp, readableGold().copy(alpha = 0.7f))) {
            GameFeltCenterContent(tableShape, zhaTable, showhandTable, game, texas, centerCards)
        }
        val manySeats = tablePlayers.size > 6
        // && binds tighter than ||, so this reads (TENHALF with at least 6 players) or
        // (zha/showhand with at least 7 players).
        val squareFourSeatTable = kind == GameKind.TENHALF && tablePlayers.size >= 6 || (zhaTable || showhandTable) && tablePlayers.size >= 7
        // For zha/showhand the size scales with width: with 7 players and maxWidth 360dp, (7+1)/2
        // + 1 = 5 in integer division, 360/5*0.9 = 64.8dp, which lies inside 44..116dp. The
        // square-table branches are checked before manySeats.
        val seatSize = if (zhaTable || showhandTable) (maxWidth / ((tablePlayers.size + 1) / 2 + 1) * 0.9f).coerceIn(44.dp, 116.dp) else if (kind == GameKind.TENHALF && tablePlayers.size >= 10) 72.dp else if (kind == GameKind.TENHALF && squareFourSeatTable) 88.dp else if (squareFourSeatTable) 84.dp else if (manySeats) 88.dp else 116.dp
        // If an actor has several events, associate keeps the label of the last one.
        val eventActions = if (kind == GameKind.TENHALF) game.events.filter { it.actorName.isNotBlank() && it.label.isNotBlank() }.associate { it.actorName to it.label } else emptyMap()
        // Ten-and-a-half shows the dealer as an extra seat built from the snapshot.
        if (kind == GameKind.TENHALF) {
            val dealerPosition = tenhalfDealerPosition(tenhalfTable, game.players.size)
            // Dealer size shrinks with the snapshot's player count: 10 or more gives 72dp, 8 or 9
            // gives 88dp, and fewer gives 100dp.
            val dealerSize = if (game.players.size >= 10) 72.dp else if (game.players.size >= 8) 88.dp else 100.dp
            // Cards are shown only to a dealer who is the local player, or when the snapshot
            // carries dealer cards. Otherwise the hand is marked hidden and the card list is
            // emptied.
            val dealerHasCards = game.selfIsDealer || game.dealerCards.isNotEmpty()
            val dealerSeat = GamePlayer(name = game.dealer.ifBlank { "庄家" }, avatarUrl = game.dealerAvatarUrl, source = game.dealerSource, total = game.dealerTotal, status = if (game.dealerTotal.isNotBlank()) "${game.dealerTotal} 点" else "底牌保密", isSelf = game.selfIsDealer, isCurrent = game.phase.contains("dealer", true) || game.phase.contains("庄家"), cards = if (dealerHasCards) game.dealerCards else emptyList(), cardCount = game.dealerCardCount, handHidden = !dealerHasCards)
            // Only the local player's seat gets the live animationToken; every other seat receives
            // 0L.
            PositionedSeat(dealerSeat, kind, localAvatarPath, dealerSize, dealerPosition.first, dealerPosition.second, maxWidth, maxHeight, true, animationToken = if (dealerSeat.isSelf) animationToken else 0L, handLabel = seatHandLabel(dealerSeat, kind, game), operationLabel = eventActions[dealerSeat.name].orEmpty(), 1f)
        }
        val seats = if (kind == GameKind.TENHALF) tablePlayers else tablePlayers.rotateSelfFirst()
        val normalizedSeats = seats.map { player ->
            if (player.isSelf) {
                // Showhand keeps the player's own cards. Other kinds prefer the snapshot's cards
                // and fall back to the player's when those are empty.
                val selfCards = if (kind == GameKind.SHOWHAND) player.cards else game.cards.ifEmpty { player.cards }
                player.copy(
                    cards = selfCards,
                    cardCount = if (kind == GameKind.SHOWHAND) player.cardCount else maxOf(player.cardCount, game.selfCardCount),
                    handHidden = if (kind == GameKind.SHOWHAND) player.handHidden else game.cards.isEmpty(),
                    isCurrent = player.isCurrent || kind == GameKind.TENHALF && game.phase.contains("player", true) && !player.stopped && !player.bust && !player.folded
                )
            } else {
                player
            }
        }
        // Non-Texas games get an empty layout, so getOrNull yields null and the generic positions
        // are used.
        val seatLayout = if (texas) texasSeatLayout(normalizedSeats) else emptyList()
        val positions = tableSeatPositions(kind, normalizedSeats.size)
        normalizedSeats.forEachIndexed { index, player ->
            val layout = seatLayout.getOrNull(index)
            // Clamping the index places any surplus players on the last listed position.
            val point = if (layout != null) layout.x to layout.y else positions[index.coerceAtMost(positions.lastIndex)]
            // Side seats, e.g. with maxWidth 360dp: (360-164)/2 - 8 = 90dp, capped to 76dp. Row
            // seats, e.g. with 4 per row: (360-12)/4 - 6 = 81dp.
            val texasSize = if (layout?.side == true) minOf(76.dp, ((maxWidth - 164.dp) / 2 - 8.dp).coerceAtLeast(48.dp)) else if (layout != null) minOf(116.dp, ((maxWidth - 12.dp) / layout.rowCount - 6.dp)) else seatSize
            PositionedSeat(
                player,
                kind,
                localAvatarPath,
                texasSize,
                point.first,
                point.second,
                maxWidth,
                maxHeight,
                false,
                animationToken = if (player.isSelf) animationToken else 0L,
                handLabel = if (texas) "" else seatHandLabel(player, kind, game),
                operationLabel = if (texas) texasAction?.takeIf { it.actorOrder == player.order }?.label.orEmpty() else if (kind == GameKind.ZHAJINHUA) zhajinhuaOperationLabel(player) else if (showhandTable) showhandOperationLabel(player) else eventActions[player.name].orEmpty(),
                1f,
                texas = texas
            )
        }
}
