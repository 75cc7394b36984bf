/*
 * Drives the Emby player composable end to end inside a Robolectric activity, with
 * EmbyPlaybackStub serving short WAV tones as the streams. Each test adds an item to the server
 * and calls play, which composes the player and waits for its START event. The test then acts
 * through the UI, through the compose-state command pair or through the cast helpers, and checks
 * what the player reports back through its callbacks. Those callbacks only append to or assign the
 * fields below, so every assertion reads the fields rather than the player. All waiting goes
 * through awaitTicking, which moves both the looper and the compose clock so the player can make
 * progress.
 */
package de.brasatra.hdsky.playback

import androidx.activity.ComponentActivity
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import de.brasatra.hdsky.model.EmbyPlaybackVariant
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
import de.brasatra.hdsky.stubs.DlnaRendererStub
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
import org.robolectric.annotation.Config
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import de.brasatra.hdsky.stubs.GoogleCastStandIn
import de.brasatra.hdsky.stubs.ShadowCastContext
import de.brasatra.hdsky.stubs.ShadowCastDevice
import de.brasatra.hdsky.stubs.ShadowCastSession
import de.brasatra.hdsky.stubs.ShadowRemoteMediaClient
import de.brasatra.hdsky.stubs.ShadowSession
import de.brasatra.hdsky.stubs.ShadowSessionManager
import android.os.Looper
import java.time.Duration

/** The player screen on a stream of the Emby stand-in: start, skip intro, next episode and its countdown, session commands, speed, scale, sleep timer, gestures, lock, version timeline, close. */
@RunWith(RobolectricTestRunner::class)
class EmbyPlayerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * One server per test instance, started at construction and closed in stop after each test, so
     * items added in one test never reach another.
     */
    private val emby = EmbyPlaybackStub().start()

    @After
    fun stop() = emby.close()

    /** Waits while letting the player's one-second loop run on the test clock. */
    private fun awaitTicking(diagnostics: () -> String = { "" }, condition: () -> Boolean) {
        // The deadline is wall-clock time, not test-clock time, so a condition that never comes
        // true fails after 40 s with the diagnostics text instead of hanging.
        val end = System.currentTimeMillis() + 40_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${diagnostics()}" }
            // The player's thread runs on the looper clock, the one-second loop on the compose clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            // The short real sleep lets the server's and the player's own threads deliver data
            // between the simulated 100 ms steps.
            Thread.sleep(20)
        }
    }

    /**
     * These are thread-safe lists because player callbacks may append while a wait loop reads
     * them. sessions keeps every reported state, so sessions.last() is the most recent one.
     */
    private val events = CopyOnWriteArrayList<EmbyPlaybackEvent>()
    private val sessions = CopyOnWriteArrayList<PlaybackSessionState?>()
    private var selectedEpisode: EmbyMediaItem? = null
    private var selectedVariant: EmbyPlaybackVariant? = null
    private var savedPreferences: EmbyPlayerPreferences? = null
    /**
     * command and nonce are compose state, so assigning them recomposes the player with a new
     * pending command. The player clears command through onConsumePlaybackCommand once it has
     * acted, which is what the tests wait for.
     */
    private var command by mutableStateOf<PlaybackCommandEvent?>(null)
    private var nonce by mutableIntStateOf(0)
    /**
     * Setting shown to false removes the player from composition, which is how the first test
     * makes it report CLOSE.
     */
    private var shown by mutableStateOf(true)
    private var closed = false

    /**
     * Builds a direct-play source whose URL carries the server's access token. playSessionId and
     * mediaSourceId are derived from the id, so "m4" gives "ps-m4" and "ms-m4", which the
     * assertions rely on.
     */
    private fun source(id: String, markers: List<EmbyPlaybackMarker> = emptyList()) = EmbyPlaybackSource(
        url = "${emby.url}/Videos/$id/stream.wav?Static=true&api_key=${emby.accessToken}",
        playSessionId = "ps-$id", mediaSourceId = "ms-$id", method = EmbyPlayMethod.DIRECT_PLAY, container = "wav", markers = markers,
    )

    /** Shows the player on the item's stream and waits for its start. */
    private fun play(item: EmbyMediaItem, source: EmbyPlaybackSource, resumeMs: Long, seasons: List<EmbySeason> = emptyList()) {
        compose.setContent {
            if (shown) HDSkyTheme(darkTheme = true) {
                // The route controls carry no devices and their connect callback answers
                // done(false). The cache is off, so every read goes to the server.
                EmbyHdrTestPlayer(
                    item = item, source = source, resumePositionMs = resumeMs, episodeSeasons = seasons,
                    preferences = EmbyPlayerPreferences(playbackCacheEnabled = false),
                    contentPreference = EmbyContentPlaybackPreference(), initiallyPaused = false,
                    routeControls = EmbyPlaybackRouteControls(emptyList(), "", emptyMap(), false, {}, { _, _, _, done -> done(false) }),
                    inPictureInPictureMode = false, playbackCommandNonce = nonce, pendingPlaybackCommand = command,
                    onConsumePlaybackCommand = { command = null }, onPictureInPicturePlayingChanged = {},
                    onPlaybackSessionChanged = { sessions += it }, onPlaybackEvent = { events += it },
                    onVersionFailure = { false }, onPositionChanged = {}, onUpdatePlayerPreferences = { savedPreferences = it },
                    onSelectEpisode = { selectedEpisode = it }, onSelectPlaybackVariant = { selectedVariant = it }, onSaveContentPreference = {}, onEnterPictureInPicture = {},
                    onClaimSilverDrop = { EmbySilverDropClaimResult() }, onPlaybackFailure = {}, onClose = { closed = true },
                )
            }
        }
        // Every test therefore begins with playback already running.
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.START } }
    }

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun episodePlaysSkipsIntroOffersNextEpisodeTakesSessionCommandsAndReportsClose() {
        emby.add(EmbyPlaybackStub.Item("m4", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(120), 120_000))
        val item = EmbyMediaItem(id = "m4", name = "Tone", type = "Episode", container = "wav", seriesId = "s", parentIndexNumber = 1, indexNumber = 1)
        val next = item.copy(id = "m5", name = "Tone 2", indexNumber = 2)
        val seasons = listOf(EmbySeason("s1", "第 1 季", 1, episodes = listOf(item, next)))
        // Resuming at 2 s puts the playhead inside the 0 to 60 s intro, so the skip button is
        // shown. The credits marker at 100 s sets where the next episode is offered.
        play(item, source("m4", listOf(EmbyPlaybackMarker("IntroStart", 0), EmbyPlaybackMarker("IntroEnd", 60_000), EmbyPlaybackMarker("CreditsStart", 100_000))), 2_000, seasons)
        val start = events.first { it.name == EmbyPlaybackEventName.START }
        assertEquals("ps-m4", start.source.playSessionId)
        assertTrue(start.positionMs >= 2_000)
        // Inside the intro the skip button jumps to its end.
        compose.onNodeWithText("跳过片头").performClick()
        // Skipping lands exactly on the IntroEnd marker at 60_000.
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.SEEK && it.positionMs == 60_000L } }
        // The media session hears the playing item once a second.
        awaitTicking { sessions.any { it?.item?.id == "m4" } }

        // A media-session / picture-in-picture command pauses playback.
        command = PlaybackCommandEvent(PlaybackCommand.TOGGLE_PLAYBACK)
        // Bumping the nonce marks the new command as pending even though it arrives through the
        // same state field.
        nonce++
        awaitTicking { command == null }
        // 110 s is past CreditsStart at 100 s, so after this seek the next-episode button appears.
        command = PlaybackCommandEvent(PlaybackCommand.SEEK_TO, 110_000)
        nonce++
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.SEEK && it.positionMs == 110_000L } }
        // In the credits the next episode is offered.
        awaitTicking { has("下一集") }
        compose.onNodeWithText("下一集").performClick()
        // The click only reports the episode through onSelectEpisode, whose callback stores it
        // here.
        assertEquals("m5", selectedEpisode?.id)

        // The controls show the item; back closes the player.
        compose.onNodeWithText("Tone").assertExists()
        // Back is dispatched on the UI thread, where the activity's dispatcher runs.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { closed }

        // Only after disposal does the player report CLOSE and a last session state that is not
        // playing.
        shown = false
        compose.waitUntil(10_000) { events.any { it.name == EmbyPlaybackEventName.CLOSE } }
        assertEquals(false, sessions.last()?.playing)
    }

    @Test
    fun speedScaleGesturesLockAndSleepTimerDriveThePlayer() {
        emby.add(EmbyPlaybackStub.Item("m6", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(120), 120_000))
        play(EmbyMediaItem(id = "m6", name = "Tone", type = "Movie", container = "wav"), source("m6"), 30_000)
        // The speed button's label shows the current rate, 1.00x at first.
        compose.onNodeWithText("倍速 1.00x").performClick()
        compose.onNodeWithText("1.5x").performClick()
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.RATE_CHANGE && it.playbackRate == 1.5f } }
        // The new rate also goes to onUpdatePlayerPreferences, so it outlives this screen.
        assertEquals(1.5f, savedPreferences?.playbackRate)
        compose.onNodeWithText("更多").performClick()
        // The scale entry's label names the current mode, so after picking the fill option the
        // label changes with it.
        compose.onNodeWithText("画面 自适应").performClick()
        compose.onNodeWithText("填充").performClick()
        compose.onNodeWithText("画面 填充").assertExists()
        compose.onNodeWithText("关闭").performClick()

        // Drags: across seeks (a full width is 90 s), up on the right raises the volume, on the left the brightness.
        val audio = compose.activity.getSystemService(AudioManager::class.java)!!
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Worked example: the drag covers 0.4 of the width, and 0.4 × 90 s = 36 s. From the 30 s
        // resume plus the time already played, the seek lands near 66 s, above the 55 s threshold.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.3f, centerY), Offset(width * 0.7f, centerY), 400) }
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.SEEK && it.positionMs > 55_000 } }
        // Both vertical drags run from 70 % to 30 % of the height. This one is on the right, the
        // volume side.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.8f, height * 0.7f), Offset(width * 0.8f, height * 0.3f), 400) }
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.2f, height * 0.7f), Offset(width * 0.2f, height * 0.3f), 400) }
        compose.waitForIdle()
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume)
        // Brightness is read from the window attributes, which the left-side drag raised above
        // half.
        assertTrue(compose.activity.window.attributes.screenBrightness > 0.5f)

        // Locked, drags do nothing and a tap only offers the unlock button.
        if (!has("更多")) compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithContentDescription("锁定控件").performClick()
        // This is the seek count before the locked drag, and it must be unchanged after unlocking.
        val seeks = events.count { it.name == EmbyPlaybackEventName.SEEK }
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.3f, centerY), Offset(width * 0.7f, centerY), 400) }
        // A swipe without movement consumers ends as a tap; otherwise tap to offer the unlock button.
        if (compose.onAllNodesWithContentDescription("解锁控件").fetchSemanticsNodes().isEmpty()) compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithContentDescription("解锁控件").performClick()
        assertEquals(seeks, events.count { it.name == EmbyPlaybackEventName.SEEK })
        // After unlocking, the full controls are back.
        assertTrue(has("更多"))

        // The sleep timer pauses playback when its 15 minutes are up (the notice stays 1.3 s).
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("定时").performClick()
        compose.onNodeWithText("15 分钟").performClick()
        compose.onNodeWithText("定时 15m").assertExists()
        compose.onNodeWithText("关闭").performClick()
        // Advancing the compose clock by 15 × 60_000 = 900_000 ms fires the timer at once. The
        // notice is checked right away because it only stays 1.3 s.
        compose.mainClock.advanceTimeBy(15 * 60_000L)
        compose.onNodeWithText("睡眠定时已到，播放已暂停").assertExists()
    }

    @Test
    fun versionWithAnotherRuntimeAsksBeforeSwitchingFromTheStart() {
        emby.add(EmbyPlaybackStub.Item("v1", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(20), 20_000))
        val item = EmbyMediaItem(id = "v1", name = "Tone", type = "Movie", container = "wav")
        // The other version's runtime is 600_000 ms written in ticks of 10_000 per ms, which does
        // not match the 20 s item. That mismatch is what makes the player ask before switching.
        val cut = EmbyPlaybackVariant("u2", "ms-v2", method = EmbyPlayMethod.DIRECT_PLAY, name = "2160p", item = item.copy(id = "v2", runtimeTicks = 600_000L * 10_000))
        // selectedVariantName marks 1080p as the current one of the two variants.
        val source = source("v1").copy(selectedVariantName = "1080p", variants = listOf(EmbyPlaybackVariant(source("v1").url, "ms-v1", method = EmbyPlayMethod.DIRECT_PLAY, name = "1080p", item = item), cut))
        play(item, source, 5_000)
        compose.onNodeWithText("片源").performClick()
        compose.onNodeWithText("2160p").performClick()
        compose.onNodeWithText("新旧版本的时间轴可能不一致，是否重建时间轴？").assertExists()
        // Choosing to rebuild hands the variant to onSelectPlaybackVariant with a switch position
        // of 0 instead of the current position of about 5 s.
        compose.onNodeWithText("重建").performClick()
        assertEquals(listOf("ms-v2", 0L), listOf(selectedVariant?.mediaSourceId, selectedVariant?.switchPositionMs))
    }

    @Test
    fun endOfEpisodeCountsDownToTheNextEpisode() {
        emby.add(EmbyPlaybackStub.Item("e1", "Tone", "Episode", "wav", EmbyPlaybackStub.wavTone(3), 3_000))
        val item = EmbyMediaItem(id = "e1", name = "Tone", type = "Episode", container = "wav", seriesId = "s", parentIndexNumber = 1, indexNumber = 1)
        val next = item.copy(id = "e2", name = "Tone 2", indexNumber = 2)
        // A 3 s stream resumed at 2 s ends within about a second, which starts the countdown.
        play(item, source("e1"), 2_000, listOf(EmbySeason("s1", "第 1 季", 1, episodes = listOf(item, next))))
        awaitTicking { has("5 秒后播放下一集") }
        compose.onNodeWithText("Tone 2").assertExists()
        // When the countdown runs out, the player selects the next episode itself, without a
        // click.
        awaitTicking { selectedEpisode != null }
        assertEquals("e2", selectedEpisode?.id)
    }

    @Test
    fun withoutGoogleCastTheCastDialogOffersDlnaAndCastsTheStream() {
        DlnaRendererStub().start().use { tv ->
            System.setProperty("hdsky.ssdp.address", tv.ssdpAddress)
            emby.add(EmbyPlaybackStub.Item("c1", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(60), 60_000))
            play(EmbyMediaItem(id = "c1", name = "Tone", type = "Movie", container = "wav"), source("c1"), 10_000)
            compose.onNodeWithContentDescription("选择投屏设备").performClick()
            // Robolectric has no Play services: CastContext is missing, the dialog says so and searches DLNA.
            compose.onNodeWithText("此设备未提供 Google Cast 服务").assertExists()
            awaitTicking { has("Living Room TV") }
            compose.onNodeWithText("Living Room TV").performClick()
            awaitTicking { tv.state == "PLAYING" && compose.onAllNodesWithContentDescription("管理投屏").fetchSemanticsNodes().isNotEmpty() }
            // The renderer receives the same URL as the local source, token included.
            assertEquals(source("c1").url, tv.currentUri)
            compose.onNodeWithContentDescription("管理投屏").performClick()
            compose.onNodeWithText("停止投屏").performClick()
            // Stopping must reach the renderer, not only the UI.
            awaitTicking { tv.state == "STOPPED" }
        }
    }

    @Test
    @Config(shadows = [ShadowCastContext::class, ShadowSessionManager::class, ShadowSession::class, ShadowCastSession::class, ShadowCastDevice::class, ShadowRemoteMediaClient::class])
    fun googleCastSessionLoadsTheStreamAtTheResumePositionTakesSeekAndPauseAndStops() {
        val tv = GoogleCastStandIn.apply { mediaDurationMs = 60_000 }
        emby.add(EmbyPlaybackStub.Item("g1", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(60), 60_000))
        play(EmbyMediaItem(id = "g1", name = "Tone", type = "Movie", container = "wav"), source("g1"), 10_000)
        // The route picker starts a session on the receiver: the app loads its stream at the resume position.
        compose.runOnIdle { tv.pickDevice() }
        awaitTicking { has("正在投放至 Living Room Cast") }
        assertEquals(source("g1").url, tv.loadedUrl)
        // The load position is the 10 s resume plus whatever played before the device was picked,
        // hence a range instead of an exact value.
        assertTrue(tv.startPositionMs in 10_000L..15_000L)
        // Setting the slider to 0.5 of the 60_000 ms duration sends one remote seek to 30_000.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // In cast mode the pause button acts on the receiver. The first match is taken because
        // more than one node can carry this description.
        compose.onAllNodesWithContentDescription("暂停").onFirst().performClick()
        assertEquals(listOf(30_000L), tv.seeks)
        assertEquals(false, tv.playing)
        // Stopping ends the session on the receiver; the local player takes over at the remote position.
        awaitTicking { compose.onAllNodesWithContentDescription("管理投屏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("管理投屏").performClick()
        compose.onNodeWithText("停止投屏").performClick()
        // The local player resumes, paused, at the receiver's 30 s position and reports that in a
        // PAUSE event.
        awaitTicking { events.any { it.name == EmbyPlaybackEventName.PAUSE && it.positionMs == 30_000L } }
        assertTrue(tv.stopped)
    }
}
