/*
 * Draws the Texas felt from a snapshot through GameFeltTable, passing its latest display action
 * and filling it with five mini community card slots.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.TexasSnapshot
import de.brasatra.hdsky.model.GameKind

@Composable
internal fun TexasFelt(snapshot: TexasSnapshot) {
    GameFeltTable(
        snapshot.game,
        GameKind.ZHAJINHUA,
        null,
        texas = true,
        texasAction = snapshot.latestDisplayAction,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            for (index in 0 until 5) {
                // getOrNull yields null past the dealt cards, so three cards leave slots 3 and 4
                // null and flagged on PlayingCard.
                val card = snapshot.community.getOrNull(index)
                PlayingCard(card, card == null, PlayingCardSize.MINI)
            }
        }
    }
}
