package de.brasatra.hdsky

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState

/**
 * Publishes the Emby player's item and position as a system media session and forwards the session's transport
 * controls to [PlaybackCommandBus]. Tapping the session opens the app on the watch tab ("open_music").
 */
class PlaybackMediaSessionController(context: Context) {
    private val appContext = context.applicationContext
    private val session = MediaSession(appContext, "HDSkyPlayback").apply {
        setCallback(object : MediaSession.Callback() {
            // The player knows one play/pause toggle; the session offers play only while paused and pause while playing.
            override fun onPlay() = PlaybackCommandBus.send(PlaybackCommand.TOGGLE_PLAYBACK)
            override fun onPause() = PlaybackCommandBus.send(PlaybackCommand.TOGGLE_PLAYBACK)
            override fun onRewind() = PlaybackCommandBus.send(PlaybackCommand.SEEK_BACK)
            override fun onFastForward() = PlaybackCommandBus.send(PlaybackCommand.SEEK_FORWARD)
            override fun onSeekTo(pos: Long) = PlaybackCommandBus.send(PlaybackCommand.SEEK_TO, pos)
        })
        setSessionActivity(
            PendingIntent.getActivity(
                appContext,
                SESSION_REQUEST_CODE,
                Intent(appContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_music", true),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }
    private var itemId: String? = null

    fun update(state: PlaybackSessionState) {
        if (itemId != state.item.id) {
            itemId = state.item.id
            session.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, state.item.id)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, state.item.name)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, state.durationMs.coerceAtLeast(0L))
                    .build(),
            )
        }
        val actions = PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_REWIND or
            PlaybackState.ACTION_FAST_FORWARD or (if (state.playing) PlaybackState.ACTION_PAUSE else PlaybackState.ACTION_PLAY)
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(actions)
                .setState(
                    if (state.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    state.positionMs.coerceAtLeast(0L),
                    if (state.playing) state.speed else 0f,
                )
                .build(),
        )
        session.isActive = true
    }

    fun clear() {
        itemId = null
        session.isActive = false
        session.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_NONE, 0L, 0f).build())
        session.setMetadata(null)
    }

    fun release() = session.release()

    private companion object {
        const val SESSION_REQUEST_CODE = 4102
    }
}
