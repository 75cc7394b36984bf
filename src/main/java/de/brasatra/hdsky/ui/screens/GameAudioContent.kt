/*
 * Wraps the game-voice toggle row as a composable function value, passing the flag and its
 * callback straight to ProfileGameAudioRow.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

private class GameAudioContent(
    private val gameVoiceEnabled: Boolean,
    private val onGameVoiceEnabledChange: (Boolean) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProfileGameAudioRow(gameVoiceEnabled, onGameVoiceEnabledChange)
    }
}
