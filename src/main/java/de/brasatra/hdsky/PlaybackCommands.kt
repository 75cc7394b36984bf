package de.brasatra.hdsky

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Transport commands from outside the player (PiP action, media session) to the Emby player. */
enum class PlaybackCommand { TOGGLE_PLAYBACK, SEEK_BACK, SEEK_FORWARD, SEEK_TO }

data class PlaybackCommandEvent(val command: PlaybackCommand, val positionMs: Long = 0L)

/** Delivers every command to the activity, also one equal to the previous. */
object PlaybackCommandBus {
    private val events = MutableSharedFlow<PlaybackCommandEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val commands: SharedFlow<PlaybackCommandEvent> = events

    fun send(event: PlaybackCommandEvent) {
        events.tryEmit(event)
    }

    fun send(command: PlaybackCommand, positionMs: Long = 0L) = send(PlaybackCommandEvent(command, positionMs))
}

/** What the player reports for the media session. */
data class PlaybackSessionState(
    val item: de.brasatra.hdsky.model.EmbyMediaItem,
    val positionMs: Long,
    val durationMs: Long,
    val playing: Boolean,
    val speed: Float,
    val canPrevious: Boolean,
    val canNext: Boolean,
)

/**
 * True when leaving picture-in-picture closed the window: an exit was pending, the activity is neither in PiP nor
 * started again (expanding restarts it), and it is not a configuration change.
 */
fun shouldClosePlaybackOnPictureInPictureExit(
    wasPictureInPictureRequested: Boolean,
    isInPictureInPicture: Boolean,
    isStarted: Boolean,
    isChangingConfigurations: Boolean,
): Boolean = wasPictureInPictureRequested && !isInPictureInPicture && !isStarted && !isChangingConfigurations
