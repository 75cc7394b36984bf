package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.GameKind

@Suppress("unused")
internal class WatchTogetherItem(
    private val onOpenWatch: () -> Unit,
    private val onOpenGame: (GameKind) -> Unit
) {
    /**
     * Takes no portal state; it only relays the watch and game-opening callbacks.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        WatchTogetherCard(onOpenWatch, onOpenGame)
    }
}
