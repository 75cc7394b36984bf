/*
 * A lazy-list item that draws the game-voice toggle row inside a ProfileGroupCard, passing the
 * stored flag and its callback through unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GameAudioItem(
    private val gameVoiceEnabled: Boolean,
    private val onGameVoiceEnabledChange: (Boolean) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ProfileGroupCard {
            ProfileGameAudioRow(gameVoiceEnabled, onGameVoiceEnabledChange)
        }
    }
}
