package de.brasatra.hdsky.playback

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbySeason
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
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** The player screen on a stream of the Emby stand-in: start, skip intro, next episode, media-session commands, back, close. */
@RunWith(RobolectricTestRunner::class)
class EmbyPlayerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val emby = EmbyPlaybackStub().start()

    @After
    fun stop() = emby.close()

    /** Waits while letting the player's one-second loop run on the test clock. */
    private fun awaitTicking(diagnostics: () -> String = { "" }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${diagnostics()}" }
            // The player's thread runs on the looper clock, the one-second loop on the compose clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    @Test
    fun episodePlaysSkipsIntroOffersNextEpisodeTakesSessionCommandsAndReportsClose() {
        emby.add(EmbyPlaybackStub.Item("m4", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(120), 120_000))
        val item = EmbyMediaItem(id = "m4", name = "Tone", type = "Episode", container = "wav", seriesId = "s", parentIndexNumber = 1, indexNumber = 1)
        val next = item.copy(id = "m5", name = "Tone 2", indexNumber = 2)
        val seasons = listOf(EmbySeason("s1", "第 1 季", 1, episodes = listOf(item, next)))
        val source = EmbyPlaybackSource(
            url = "${emby.url}/Videos/m4/stream.wav?Static=true&api_key=${emby.accessToken}",
            playSessionId = "ps-m4", mediaSourceId = "ms-m4", method = EmbyPlayMethod.DIRECT_PLAY, container = "wav",
            markers = listOf(EmbyPlaybackMarker("IntroStart", 0), EmbyPlaybackMarker("IntroEnd", 60_000), EmbyPlaybackMarker("CreditsStart", 100_000)),
        )
        var selectedEpisode: EmbyMediaItem? = null
        val events = CopyOnWriteArrayList<EmbyPlaybackEvent>()
        val sessions = CopyOnWriteArrayList<PlaybackSessionState?>()
        var command by mutableStateOf<PlaybackCommandEvent?>(null)
        var nonce by mutableIntStateOf(0)
        var shown by mutableStateOf(true)
        var closed = false
        compose.setContent {
            if (shown) HDSkyTheme(darkTheme = true) {
                EmbyHdrTestPlayer(
                    item = item, source = source, resumePositionMs = 2_000, episodeSeasons = seasons,
                    preferences = EmbyPlayerPreferences(playbackCacheEnabled = false),
                    contentPreference = EmbyContentPlaybackPreference(), initiallyPaused = false,
                    routeControls = EmbyPlaybackRouteControls(emptyList(), "", emptyMap(), false, {}, { _, _, _, done -> done(false) }),
                    inPictureInPictureMode = false, playbackCommandNonce = nonce, pendingPlaybackCommand = command,
                    onConsumePlaybackCommand = { command = null }, onPictureInPicturePlayingChanged = {},
                    onPlaybackSessionChanged = { sessions += it }, onPlaybackEvent = { events += it },
                    onVersionFailure = { false }, onPositionChanged = {}, onUpdatePlayerPreferences = {},
                    onSelectEpisode = { selectedEpisode = it }, onSelectPlaybackVariant = {}, onSaveContentPreference = {}, onEnterPictureInPicture = {},
                    onClaimSilverDrop = { EmbySilverDropClaimResult() }, onPlaybackFailure = {}, onClose = { closed = true },
                )
            }
        }
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.START } }
        val start = events.first { it.name == EmbyPlaybackEventName.START }
        assertEquals("ps-m4", start.source.playSessionId)
        assertTrue(start.positionMs >= 2_000)
        // Inside the intro the skip button jumps to its end.
        compose.onNodeWithText("跳过片头").performClick()
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.SEEK && it.positionMs == 60_000L } }
        // The media session hears the playing item once a second.
        awaitTicking { sessions.any { it?.item?.id == "m4" } }

        // A media-session / picture-in-picture command pauses playback.
        command = PlaybackCommandEvent(PlaybackCommand.TOGGLE_PLAYBACK)
        nonce++
        awaitTicking { command == null }
        command = PlaybackCommandEvent(PlaybackCommand.SEEK_TO, 110_000)
        nonce++
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.SEEK && it.positionMs == 110_000L } }
        // In the credits the next episode is offered.
        awaitTicking { runCatching { compose.onNodeWithText("下一集").assertExists() }.isSuccess }
        compose.onNodeWithText("下一集").performClick()
        assertEquals("m5", selectedEpisode?.id)

        // The controls show the item; back closes the player.
        compose.onNodeWithText("Tone").assertExists()
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { closed }

        shown = false
        compose.waitUntil(10_000) { events.any { it.name == EmbyPlaybackEventName.CLOSE } }
        assertEquals(false, sessions.last()?.playing)
    }
}
