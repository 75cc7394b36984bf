/*
 * Handles a voice on/off callback by writing the value into shared Compose state and then saving
 * it through GameAudioSettings.
 */
package de.brasatra.hdsky.ui

import android.content.Context

import androidx.compose.runtime.MutableState

private class MainShellGameVoiceToggle(
    private val context: Context,
    private val gameVoiceEnabled: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        gameVoiceEnabled.value = enabled
        // This saves the same value the state just received, using the stored context, so the
        // state and the saved setting match.
        GameAudioSettings.setVoiceEnabled(context, enabled)
    }
}
