/*
 * Hands each playback failure it receives to the playback manager's recover method.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyPlaybackFailure

internal class PlaybackRecovery(
    private val manager: EmbyPlaybackManager,
) : (EmbyPlaybackFailure) -> Unit {
    override fun invoke(failure: EmbyPlaybackFailure) {
        manager.recover(failure)
    }
}
