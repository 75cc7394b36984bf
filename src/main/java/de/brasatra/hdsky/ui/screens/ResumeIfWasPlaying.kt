/*
 * Resumes the player when invoked with false, but only if the captured wasPlaying flag is true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.exoplayer.ExoPlayer

private class ResumeIfWasPlaying(
    private val wasPlaying: Boolean,
    private val player: ExoPlayer,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (!value && wasPlaying) player.play()
    }
}
