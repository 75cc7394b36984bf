package de.brasatra.hdsky.playback

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import de.brasatra.hdsky.PlaybackCommand
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.stubs.EmbyPlaybackStub
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.screens.EmbyHdrTestPlayer
import de.brasatra.hdsky.ui.screens.EmbyPlaybackRouteControls
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player screen on a stream of the Emby stand-in: start, media-session commands, back, close. */
@RunWith(RobolectricTestRunner::class)
class EmbyPlayerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val emby = EmbyPlaybackStub().start()

    @After
    fun stop() = emby.close()

    @Test
    fun playerStartsTakesSessionCommandsAndReportsClose() {
        emby.add(EmbyPlaybackStub.Item("m4", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(30), 30_000))
        val item = EmbyMediaItem(id = "m4", name = "Tone", type = "Movie", container = "wav")
        val source = EmbyPlaybackSource(
            url = "${emby.url}/Videos/m4/stream.wav?Static=true&api_key=${emby.accessToken}",
            playSessionId = "ps-m4", mediaSourceId = "ms-m4", method = EmbyPlayMethod.DIRECT_PLAY, container = "wav",
        )
        val events = CopyOnWriteArrayList<EmbyPlaybackEvent>()
        val sessions = CopyOnWriteArrayList<PlaybackSessionState?>()
        var command by mutableStateOf<PlaybackCommandEvent?>(null)
        var nonce by mutableIntStateOf(0)
        var shown by mutableStateOf(true)
        var closed = false
        compose.setContent {
            if (shown) HDSkyTheme(darkTheme = true) {
                EmbyHdrTestPlayer(
                    item = item, source = source, resumePositionMs = 2_000, episodeSeasons = emptyList(),
                    preferences = EmbyPlayerPreferences(playbackCacheEnabled = false),
                    contentPreference = EmbyContentPlaybackPreference(), initiallyPaused = false,
                    routeControls = EmbyPlaybackRouteControls(emptyList(), "", emptyMap(), false, {}, { _, _, _, done -> done(false) }),
                    inPictureInPictureMode = false, playbackCommandNonce = nonce, pendingPlaybackCommand = command,
                    onConsumePlaybackCommand = { command = null }, onPictureInPicturePlayingChanged = {},
                    onPlaybackSessionChanged = { sessions += it }, onPlaybackEvent = { events += it },
                    onVersionFailure = { false }, onPositionChanged = {}, onUpdatePlayerPreferences = {},
                    onSelectEpisode = {}, onSelectPlaybackVariant = {}, onSaveContentPreference = {}, onEnterPictureInPicture = {},
                    onClaimSilverDrop = { EmbySilverDropClaimResult() }, onPlaybackFailure = {}, onClose = { closed = true },
                )
            }
        }
        compose.waitUntil(20_000) { events.any { it.name == EmbyPlaybackEventName.START } }
        val start = events.first { it.name == EmbyPlaybackEventName.START }
        assertEquals("ps-m4", start.source.playSessionId)
        assertTrue(start.positionMs >= 2_000)
        compose.waitUntil(10_000) { sessions.any { it?.playing == true } }

        // A media-session / picture-in-picture command pauses playback.
        command = PlaybackCommandEvent(PlaybackCommand.TOGGLE_PLAYBACK)
        nonce++
        compose.waitUntil(10_000) { command == null && sessions.lastOrNull()?.playing == false }
        command = PlaybackCommandEvent(PlaybackCommand.SEEK_TO, 20_000)
        nonce++
        compose.waitUntil(10_000) { events.any { it.name == EmbyPlaybackEventName.SEEK && it.positionMs == 20_000L } }

        // The controls show the item; back closes the player.
        compose.onNodeWithText("Tone").assertExists()
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { closed }

        shown = false
        compose.waitUntil(10_000) { events.any { it.name == EmbyPlaybackEventName.CLOSE } }
        assertEquals(false, sessions.last()?.playing)
    }
}
