/*
 * Builds the app's Media3 player directly, without the screen, and plays a 20 s WAV tone from
 * EmbyPlaybackStub. The test prepares the source at a 5 s start position and waits until the
 * player is ready. It then checks the duration, the speed taken from preferences, the listed audio
 * track, a remembered track preference, a seek, and the Range request the start position produced.
 * The local await helper runs the main looper, where the player's callbacks are delivered.
 */
package de.brasatra.hdsky.playback

import android.content.Context
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.stubs.EmbyPlaybackStub
import de.brasatra.hdsky.ui.screens.applyMedia3PreferredTracks
import de.brasatra.hdsky.ui.screens.buildMedia3RuntimePlayer
import de.brasatra.hdsky.ui.screens.createMedia3Source
import de.brasatra.hdsky.ui.screens.media3TrackOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's Media3 player on a real stream of the Emby stand-in: prepare, tracks, seek, speed. */
@RunWith(RobolectricTestRunner::class)
class Media3PlayerTest {
    @Test
    fun playerPreparesStreamSeeksWithRangeAndListsTracks() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val emby = EmbyPlaybackStub().start()
        try {
            emby.add(EmbyPlaybackStub.Item("m3", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(20), 20_000))
            val source = EmbyPlaybackSource(
                url = "${emby.url}/Videos/m3/stream.wav?Static=true&api_key=${emby.accessToken}",
                playSessionId = "p", mediaSourceId = "ms-m3", method = EmbyPlayMethod.DIRECT_PLAY, container = "wav",
            )
            val preferences = EmbyPlayerPreferences(playbackRate = 1.5f, playbackCacheEnabled = false)
            // The 1.5x speed in preferences is applied when the player is built, which the speed
            // assertion checks without any explicit setting.
            val player = buildMedia3RuntimePlayer(context, software = false, preferences = preferences, disc = false)
            // The second argument is the start position. The cache is off, so reads go straight to
            // the server.
            player.setMediaSource(createMedia3Source(context, source, playbackCacheEnabled = false), 5_000)
            player.prepare()
            fun await(what: String, condition: () -> Boolean) {
                val deadline = System.currentTimeMillis() + 15_000
                while (!condition()) {
                    // On timeout the message carries the player's state and the stack trace of any
                    // error cause.
                    check(System.currentTimeMillis() < deadline) { "timed out waiting for $what (state ${player.playbackState}, error ${player.playerError?.cause?.stackTraceToString()})" }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                    Thread.sleep(10)
                }
            }
            await("ready") { player.playbackState == Player.STATE_READY }
            assertEquals(20_000L, player.duration)
            assertEquals(1.5f, player.playbackParameters.speed)
            val audio = media3TrackOptions(player.currentTracks, C.TRACK_TYPE_AUDIO)
            assertEquals(1, audio.size)
            assertTrue(audio.single().isSupported)
            // The remembered choice of another viewing is applied when the same track exists.
            applyMedia3PreferredTracks(player, EmbyContentPlaybackPreference(preferredAudio = audio.single().preferenceKey), applyAudio = true, applySubtitle = false)
            await("track override") { player.trackSelectionParameters.overrides.isNotEmpty() }
            player.seekTo(15_000)
            await("seek") { player.playbackState == Player.STATE_READY && player.currentPosition >= 15_000 }
            // The start position (5 s of 16-bit 8 kHz mono after the 44-byte header) was fetched with a Range request.
            await("the Range request of the start position") { "bytes=80044-" in emby.rangeRequests }
            // The player is released before the finally block closes the server.
            player.release()
        } finally {
            emby.close()
        }
    }
}
