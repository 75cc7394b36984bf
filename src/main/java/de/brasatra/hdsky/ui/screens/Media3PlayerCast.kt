/*
 * Connects an EmbyCastController to one local ExoPlayer and to the playback callbacks of its
 * screen. The controller is remembered per player, so its lambdas would otherwise keep the values
 * of the first composition. For that reason, positions and callbacks are read through
 * rememberUpdatedState. The media lambda reads the position and duration current at the moment it
 * is called. Connecting pauses the player and reports START once. Remote progress drives the local
 * position, duration and playing state. Disconnecting seeks the local player to the remote
 * position and reports PAUSE.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.EmbyCastMedia
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource
import java.util.Locale

/**
 * The cast controller of one player: casting pauses the local player and mirrors the remote
 * position; ending the cast seeks the local player to where the remote one stopped.
 */
@Composable
fun rememberMedia3PlayerCastController(
    context: Context,
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    position: Long,
    duration: Long,
    playing: Boolean,
    player: ExoPlayer,
    castStartedReported: Boolean,
    onCastStartedReported: () -> Unit,
    onPositionChanged: (Long) -> Unit,
    onDurationChanged: (Long) -> Unit,
    onPlayingChanged: (Boolean) -> Unit,
    onPlaybackComplete: () -> Unit,
    emitEvent: (EmbyPlaybackEventName, Long, Long) -> EmbyPlaybackEvent,
    onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
): EmbyCastController {
    val currentPosition by rememberUpdatedState(position)
    val currentDuration by rememberUpdatedState(duration)
    val startedReported by rememberUpdatedState(castStartedReported)
    val latestEmit by rememberUpdatedState(emitEvent)
    val latestReport by rememberUpdatedState(onPlaybackEvent)
    val latestPosition by rememberUpdatedState(onPositionChanged)
    val latestDuration by rememberUpdatedState(onDurationChanged)
    val latestPlaying by rememberUpdatedState(onPlayingChanged)
    val latestComplete by rememberUpdatedState(onPlaybackComplete)
    val latestStarted by rememberUpdatedState(onCastStartedReported)
    // Keyed on player only, so a new player builds a new controller. Context, item and source are
    // not keys and are captured as they were when the controller was created.
    return remember(player) {
        EmbyCastController(
            context = context,
            media = {
                val url = media3DiscStreamUrl(source) ?: source.url
                EmbyCastMedia(url, item.name, castMimeType(source), currentPosition, currentDuration)
            },
            onConnected = { startMs ->
                player.pause()
                if (!startedReported) {
                    // START is reported only if it has not been reported yet; latestStarted lets
                    // the caller record that, so a later reconnect does not report it again.
                    latestReport(latestEmit(EmbyPlaybackEventName.START, startMs, currentDuration))
                    latestStarted()
                }
            },
            onRemoteProgress = { remotePosition, remoteDuration, remotePlaying ->
                latestPosition(remotePosition)
                if (remoteDuration > 0L) latestDuration(remoteDuration)
                latestPlaying(remotePlaying)
            },
            onRemoteEnded = { latestComplete() },
            onDisconnected = { remotePosition ->
                player.seekTo(remotePosition)
                latestPosition(remotePosition)
                latestReport(latestEmit(EmbyPlaybackEventName.PAUSE, remotePosition, currentDuration))
            },
        )
    }
}

/**
 * Disc sources are always sent as MPEG-TS. Otherwise the first entry of a comma-separated
 * container list decides; for example, "mkv,webm" gives video/x-matroska. Unknown containers fall
 * back to video/mp4.
 */
private fun castMimeType(source: EmbyPlaybackSource): String {
    if (media3DiscStreamUrl(source) != null) return "video/mp2t"
    return when (source.container.substringBefore(',').lowercase(Locale.ROOT)) {
        "mkv", "matroska" -> "video/x-matroska"
        "ts", "m2ts", "mpegts" -> "video/mp2t"
        "webm" -> "video/webm"
        "avi" -> "video/x-msvideo"
        else -> "video/mp4"
    }
}
