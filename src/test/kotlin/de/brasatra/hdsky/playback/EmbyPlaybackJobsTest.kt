package de.brasatra.hdsky.playback

import android.os.Looper
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import de.brasatra.hdsky.model.EmbyMediaItem
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.stubs.EmbyPlaybackStub
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.screens.EmbyPlaybackHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** The play button's path: EmbyViewModel prepares the movie, the playback host plays it and the server hears it. */
@RunWith(RobolectricTestRunner::class)
class EmbyPlaybackJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val portal = PortalStub()
    /**
     * The Emby server and playback stub start at construction, so they exist for each test
     * instance. They are closed in stop together with the portal.
     */
    private val emby = EmbyStub().start()
    private val playback = EmbyPlaybackStub().serve(emby)

    @Before
    fun start() {
        // The portal starts before each test, and the app is pointed at it.
        portal.start()
        StartScreens.pointAppAt(portal)
    }

    @After
    fun stop() {
        emby.close()
        playback.close()
        portal.close()
    }

    /**
     * Polls the view model's state for up to 40 s, idling the main looper before each check and
     * sleeping 20 ms between checks. It returns the state that met the condition. On timeout, the
     * state's error and playback status message go into the failure.
     */
    private fun EmbyViewModel.await(what: String, done: (EmbyUiState) -> Boolean): EmbyUiState {
        val end = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return state.value
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; state=${state.value.error} ${state.value.playbackStatusMessage}")
    }

    /**
     * Logs in and waits until the view model is logged in, done loading and showing at least one
     * library section with items. It then returns movie-inception; first throws if that id is not
     * among the items.
     */
    private fun loggedInMovie(vm: EmbyViewModel): EmbyMediaItem {
        vm.setServerUrl(emby.url)
        vm.setUsername("alice")
        vm.setPassword("secret")
        vm.login()
        val loggedIn = vm.await("libraries") { it.loggedIn && !it.loading && it.librarySections.any { s -> s.items.isNotEmpty() } }
        return loggedIn.librarySections.flatMap { it.items }.first { it.id == "movie-inception" }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(40_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Clicks a control of the player, first tapping the picture when the controls have hidden themselves. */
    private fun control(text: String? = null, description: String? = null) {
        // A lambda rather than a value, so each call queries the current tree. When text is null,
        // description must be given, or `!!` throws.
        val node = { if (text != null) compose.onAllNodesWithText(text) else compose.onAllNodesWithContentDescription(description!!) }
        // If the control is not in the tree, a tap on the centre of the root shows the player
        // controls again before the wait.
        if (node().fetchSemanticsNodes().isEmpty()) compose.onRoot().performTouchInput { click(center) }
        waitFor { node().fetchSemanticsNodes().isNotEmpty() }
        node()[0].performClick()
    }

    /** Waits while the player's clock (main looper) and the screen's clock run. */
    private fun ticking(condition: () -> Boolean) = compose.waitUntil(40_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.mainClock.advanceTimeBy(100); condition()
    }

    /**
     * Only the start report matches, because the stop report's path ends with
     * Sessions/Playing/Stopped, not Sessions/Playing.
     */
    private fun started() = emby.reports.any { it.optString("_path").endsWith("Sessions/Playing") && it.optString("ItemId") == "movie-inception" }

    @Test
    fun playButtonPreparesPlaysReportsAndClosesTheMovie() {
        val vm = EmbyViewModel(compose.activity.application)
        val movie = loggedInMovie(vm)

        vm.playItem(movie)
        val prepared = vm.await("the playback source") { it.playbackSource != null && !it.loadingPlayback }
        assertEquals("movie-inception", prepared.selectedItem?.id)
        assertEquals(EmbyPlayMethod.DIRECT_PLAY, prepared.playbackSource!!.method)
        // The url must be a direct stream of the item's wav file on the Emby server; the url
        // itself is the failure message.
        assertTrue(prepared.playbackSource!!.url, prepared.playbackSource!!.url.startsWith("${emby.url}/Videos/movie-inception/stream.wav?"))

        compose.setContent {
            val state by vm.state.collectAsState()
            EmbyPlaybackHost(state, vm, false, 0, null, {}, {}, {}, {}, {})
        }
        // The player opens the stream and the server gets the start report.
        waitFor(::started)
        // Range requests on the playback stub show that the player read the stream itself, not
        // only the metadata.
        assertTrue(playback.rangeRequests.isNotEmpty())

        // Back must be dispatched on the UI thread. It closes the host, which clears selectedItem
        // and makes the player send the stopped report.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.selectedItem == null }
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); emby.reports.any { it.optString("_path").endsWith("Sessions/Playing/Stopped") && it.optString("ItemId") == "movie-inception" } }
        assertNull(vm.state.value.playbackSource)
    }

    @Test
    fun tracksExternalSubtitleAndSubtitleAudioSettingsAreChosenAndRememberedForTheItem() {
        // The item for movie-inception is a 30 s tone with a single subtitle cue from 0 s to 10
        // min, so the cue covers the whole playback.
        playback.add(EmbyPlaybackStub.Item("movie-inception", "Inception", "Movie", "wav", EmbyPlaybackStub.wavTone(30), 30_000,
            subtitles = "1\n00:00:00,000 --> 00:10:00,000\nHello\n"))
        val vm = EmbyViewModel(compose.activity.application)
        val movie = loggedInMovie(vm)
        vm.playItem(movie)
        vm.await("the playback source") { it.playbackSource != null && !it.loadingPlayback }
        compose.setContent {
            val state by vm.state.collectAsState()
            EmbyPlaybackHost(state, vm, false, 0, null, {}, {}, {}, {}, {})
        }
        waitFor(::started)

        // Subtitles -> load an external file: the document picker answers with the stand-in's .srt.
        control("字幕")
        compose.onNodeWithText("加载外挂字幕…").performClick()
        // Robolectric records the activity started for result, so the picker's intent can be
        // checked and answered without a real picker.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The subtitle file is served by the Emby server and authorised with the first token that
        // server issued.
        val srt = Uri.parse("${emby.url}/Videos/movie-inception/ms-movie-inception/Subtitles/1/Stream.srt?api_key=${emby.tokens.keys.first()}")
        // Delivers RESULT_OK with the .srt uri, as if the user had picked that file.
        compose.activity.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(srt)) }
        // The file joins the player as a subtitle track; the subtitle and then the audio choice are kept for the item.
        control("字幕")
        waitFor { compose.onAllNodesWithText("Stream.srt", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Stream.srt", substring = true).performClick()
        control("音轨")
        compose.onNodeWithText("1ch", substring = true).performClick()
        // Waits until the chosen subtitle and audio track are both stored in the item's content
        // preference.
        waitFor { vm.state.value.contentPlaybackPreference.let { it.preferredSubtitle == "|Stream.srt" && it.preferredAudio.isNotBlank() } }
        val chosen = vm.state.value.contentPlaybackPreference

        // Settings: subtitle background, subtitle delay (500 ms steps) and audio delay (100 ms steps).
        control(description = "播放设置")
        // The first toggle inside the dialog is set; the assertion below reads it back as
        // subtitleBackground.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0].performClick()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog()))
        // Sliders are taken by position inside the dialog. Index 2 gets 1000 and index 3 gets 300,
        // which are read back as the subtitle delay and the audio delay.
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(1_000f) }
        sliders[3].performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        // Save may sit below the visible part of the dialog, so it is scrolled to first.
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitFor { vm.state.value.playerPreferences.audioDelayMs == 300L }
        assertEquals(listOf(true, 1_000L), vm.state.value.playerPreferences.let { listOf(it.subtitleBackground, it.subtitleDelayMs) })

        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { vm.state.value.selectedItem == null }
        // Playing the same item again must restore exactly the preference captured before closing.
        vm.playItem(movie)
        vm.await("the second playback") { it.playbackSource != null && !it.loadingPlayback }
        assertEquals(chosen, vm.state.value.contentPlaybackPreference)
    }

    @Test
    fun nextEpisodeWithoutChaptersShowsNoIntroSkipOfThePreviousEpisode() {
        val vm = EmbyViewModel(compose.activity.application)
        loggedInMovie(vm)
        // S01E01 (3 s) has intro and credits chapters; S01E02 has none, and the server holds its PlaybackInfo a while.
        val e1 = "series-blackmirror-S01E01"
        // Chapter start times are in ticks of 10,000 per ms. For example, IntroEnd at 2,000 ms
        // becomes 20,000,000 ticks, and CreditsStart at 2,500 ms becomes 25,000,000 ticks.
        emby.items.getValue(e1).json.put("Chapters", JSONArray(listOf("IntroStart" to 0L, "IntroEnd" to 2_000L, "CreditsStart" to 2_500L)
            .map { (type, ms) -> JSONObject().put("MarkerType", type).put("Name", type).put("StartPositionTicks", ms * 10_000) }))
        playback.add(EmbyPlaybackStub.Item(e1, "黑镜 S01E01", "Episode", "wav", EmbyPlaybackStub.wavTone(3), 3_000))
        val held = CountDownLatch(1)
        // Keeps the server's fallback handler, so the wrapper can delegate every request to it.
        val serve = emby.fallback!!
        // PlaybackInfo for S01E02 blocks on the latch for up to 20 s. This keeps the next episode
        // loading long enough to check the screen in between.
        emby.fallback = { if (it.requestURI.path.endsWith("S01E02/PlaybackInfo")) held.await(20, TimeUnit.SECONDS); serve(it) }
        vm.playEpisode(EmbyMediaItem(id = e1, name = "黑镜 S01E01", type = "Episode", seriesId = "series-blackmirror", seriesName = "黑镜", parentIndexNumber = 1, indexNumber = 1))
        compose.setContent {
            val state by vm.state.collectAsState()
            EmbyPlaybackHost(state, vm, false, 0, null, {}, {}, {}, {}, {})
        }
        val skip = { compose.onAllNodesWithText("跳过片头").fetchSemanticsNodes().isNotEmpty() }
        // The intro-skip button must appear during S01E01, whose intro runs from 0 to 2 s.
        ticking(skip)
        // Reaching CreditsStart in the 3 s episode brings up the next-episode countdown.
        ticking { compose.onAllNodesWithText("5 秒后播放下一集").fetchSemanticsNodes().isNotEmpty() }
        ticking { vm.state.value.selectedItem?.id == "series-blackmirror-S01E02" }
        compose.waitForIdle()
        // While S01E02's PlaybackInfo is still held, the previous episode's skip button must not
        // remain.
        assertFalse(skip())
        // Releasing the latch lets PlaybackInfo return, so playback of S01E02 can start.
        held.countDown()
        ticking { emby.reports.any { it.optString("_path").endsWith("Sessions/Playing") && it.optString("ItemId") == "series-blackmirror-S01E02" } }
        assertFalse(skip())
        // S01E02 has no chapters, so its source must carry no markers.
        assertEquals(emptyList<Any>(), vm.state.value.playbackSource!!.markers)
    }
}
