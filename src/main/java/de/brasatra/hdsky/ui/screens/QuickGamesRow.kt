/*
 * Draws a lazily composed horizontal row of quick-game cards, one for each lobby entry, spaced 10
 * dp apart. A card's click calls either the regular game callback or the special-game callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

@Suppress("unused")
internal class QuickGamesRow(
    private val quickGames: List<LobbyEntry>,
    private val state: PortalUiState,
    private val onOpenGame: (GameKind) -> Unit,
    private val onOpenSpecialGame: (String) -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are keyed by storageKey, so every entry needs a distinct storage key, because
            // LazyRow throws on duplicate keys. Stable keys also keep each card's state tied to
            // its entry when the list is reordered.
            items(quickGames, key = { it.storageKey }) { entry ->
                // Entries without a game kind are opened as special games by their storage key.
                QuickGameCard(entry, state) {
                    // Binding kind in the when subject smart-casts it to a non-null GameKind for
                    // the else branch.
                    when (val kind = entry.gameKind) {
                        null -> onOpenSpecialGame(entry.storageKey)
                        else -> onOpenGame(kind)
                    }
                }
            }
        }
    }
}
