/*
 * Builds and draws the small card hand for a showhand seat. showhandVisualCards pads the player's
 * known cards with face-down placeholders up to the reported count. ShowhandSeatCards measures
 * that hand at mini size and shrinks it with a graphics layer so it fits the given width. It then
 * centers the hand in a box of that width.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.GameCard
import de.brasatra.hdsky.model.GamePlayer

// Puts hidden placeholder cards in front of the known cards, up to the reported card count (max 5).
fun showhandVisualCards(player: GamePlayer): List<GameCard> {
    val visibleCards = player.cards.take(5)
    // Example: cardCount 7 with 2 known cards gives 5 - 2 = 3 hidden cards. If the known cards
    // outnumber the count, for example count 3 with 4 known, the result is clamped to 0 and all
    // four known cards are shown.
    val hiddenCount = (player.cardCount.coerceAtMost(5) - visibleCards.size).coerceAtLeast(0)
    val hiddenCards = List(hiddenCount) { index ->
        GameCard(
            "hidden-$index",
            "",
            "",
            "",
            "black",
            faceUp = false
        )
    }
    return hiddenCards + visibleCards
}

@Composable
fun ShowhandSeatCards(
    player: GamePlayer,
    availableWidth: Dp
) {
    val cards = showhandVisualCards(player)
    val overlapSpacing = 13.dp
    val actualHandWidth: Dp =
        playingCardHandWidth(PlayingCardSize.MINI, cards.size) +
            if (cards.size > 1) overlapSpacing else 0.dp
    // Example: 60dp available for an 80dp hand gives 0.75. The hand is never enlarged above 1. The
    // zero-width branch avoids dividing by zero when there are no cards.
    val scale = if (actualHandWidth > 0.dp) {
        (availableWidth / actualHandWidth).coerceAtMost(1.0f)
    } else {
        1.0f
    }
    Box(
        modifier = Modifier.width(availableWidth),
        contentAlignment = Alignment.Center
    ) {
        // Scale visually only; the layout keeps the unscaled hand width.
        Box(
            modifier = Modifier
                .requiredWidth(actualHandWidth)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
        ) {
            PlayingCardHand(
                cards = cards,
                maxCards = 5,
                size = PlayingCardSize.MINI
            )
        }
    }
}
