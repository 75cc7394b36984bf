/*
 * Tears down the HDR test player when its Compose effect leaves. It disconnects casting without
 * notifying the cast device and reports STOP only if playback had started. It then clears the
 * session and detaches both listeners before releasing the player.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource

internal class EmbyHdrTestPlayerDisposable(
    private val castController: EmbyCastController,
    private val onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
    private val player: ExoPlayer,
    private val onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    private val listener: EmbyHdrTestPlayerListener,
    private val analytics: EmbyHdrTestPlayerAnalyticsListener,
    private val started: MutableState<Boolean>,
    private val item: EmbyMediaItem,
    private val source: EmbyPlaybackSource,
    private val position: MutableState<Long>,
    private val duration: MutableState<Long>,
    private val playing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        castController.stopAndDisconnect(notifyCast = false)
        // Without this guard, a screen closed before playback began would report a STOP with no
        // matching start.
        if (started.value) {
            onPlaybackEvent(
                event(
                player = player,
                item = item,
                source = source,
                position = position,
                duration = duration,
                playing = playing,
                eventName = EmbyPlaybackEventName.STOP,
                positionMs = player.currentPosition,
                ),
            )
        }
        onPlaybackSessionChanged(null)
        player.removeListener(listener)
        player.removeAnalyticsListener(analytics)
        // Release runs last because the STOP event above still reads the player's current
        // position.
        player.release()
    }
}
