/*
 * Tests EmbyPlaybackManager on its own against a playback stub server, with no UI. A
 * MutableStateFlow stands in for the view model's state: the manager reads it through
 * stateProvider and changes it through updateState. The session is a var read through
 * sessionProvider, so the route switcher can replace it. The manager's work runs on an IO scope,
 * and await polls the state or the stub's recorded reports until a condition holds. The tests
 * cover resume and the played threshold, stopping early, the failure recovery chain, switching
 * version and route during playback, and ISO titles resolved through a disc index server.
 */
package de.brasatra.hdsky.playback

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyContentPreferenceStore
import de.brasatra.hdsky.data.EmbyHistoryStore
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.data.EmbyPlayerPreferencesStore
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.stubs.DiscIndexStub
import de.brasatra.hdsky.stubs.EmbyPlaybackStub
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.ui.EmbyPlaybackManager
import de.brasatra.hdsky.ui.EmbyPlaybackRouteSwitcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playback manager against the Emby stand-in: play, resume position, recovery, server reports. */
@RunWith(RobolectricTestRunner::class)
class EmbyPlaybackManagerTest {
    private val stub = EmbyPlaybackStub().start()
    /**
     * A var because the route-switch test's switcher writes the new session back through its
     * setter.
     */
    private var session = EmbySession(stub.url, stub.accessToken, stub.userId, "tester", "hdsky-android")
    private val state = MutableStateFlow(EmbyUiState(loggedIn = true))
    /**
     * The SupervisorJob keeps one failed child from cancelling the rest. The scope is cancelled in
     * tearDown, before the stub closes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * runtimeTicks is 600,000 ms times 10,000 ticks per ms, which is 10 minutes.
     */
    private val movie = EmbyMediaItem(id = "m1", name = "Tone", type = "Movie", container = "wav", runtimeTicks = 600_000L * 10_000)
    private lateinit var manager: EmbyPlaybackManager

    @Before
    fun setUp() {
        // The stub serves a 2 s tone but declares 600,000 ms. Its two intro chapters, at 0 and
        // 60,000 ms, become the two markers awaited later.
        stub.add(EmbyPlaybackStub.Item("m1", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(2), 600_000L,
            chapters = listOf(Triple("IntroStart", "Intro", 0L), Triple("IntroEnd", "Intro end", 60_000L))))
        val context = ApplicationProvider.getApplicationContext<Context>()
        // All three stores share the "emby_preferences" file.
        val prefs = context.getSharedPreferences("emby_preferences", 0)
        manager = EmbyPlaybackManager(
            appContext = context,
            api = EmbyApi(),
            playbackApi = EmbyPlaybackApi(),
            historyStore = EmbyHistoryStore(prefs),
            preferencesStore = EmbyPlayerPreferencesStore(prefs),
            contentPreferenceStore = EmbyContentPreferenceStore(prefs),
            scope = scope,
            sessionProvider = { session },
            stateProvider = { state.value },
            capabilitiesProvider = { EmbyDevicePlaybackCapabilities() },
            updateState = { change -> state.update(change) },
            showError = {},
            onPlaybackStopped = {},
            onResumeCheckpoint = { _, _ -> },
        )
    }

    @After
    fun tearDown() {
        scope.cancel()
        stub.close()
    }

    /**
     * Polls every 20 ms for up to 10 s. On timeout, check throws with the current state error.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; state=${state.value.error}" }
            Thread.sleep(20)
        }
    }

    private fun playedSource(): EmbyPlaybackSource {
        await("a playback source") { state.value.playbackSource != null }
        return state.value.playbackSource!!
    }

    /**
     * Events always report a duration of 600,000 ms, and they are paused only for STOP.
     */
    private fun event(source: EmbyPlaybackSource, name: EmbyPlaybackEventName, positionMs: Long) =
        EmbyPlaybackEvent(movie, source, name, positionMs, 600_000L, isPaused = name == EmbyPlaybackEventName.STOP)

    @Test
    fun playResumesSavedPositionAndReportsStartAndFinishedStop() {
        // A history entry at 120,000 of 600,000 ms must become the resume position.
        state.update { it.copy(recentItems = listOf(EmbyHistoryEntry(movie, positionMs = 120_000, durationMs = 600_000))) }
        manager.play(movie)
        val source = playedSource()
        assertEquals(EmbyPlayMethod.DIRECT_PLAY, source.method)
        assertTrue(source.url, source.url.startsWith("${stub.url}/Videos/m1/stream.wav?") && "Static=true" in source.url)
        assertEquals(120_000L, state.value.resumePositionMs)
        // Chapter markers arrive after the start.
        await("markers") { state.value.playbackSource?.markers?.size == 2 }

        manager.handleEvent(event(source, EmbyPlaybackEventName.START, 120_000))
        await("the start report") { stub.reports.any { it.optString("_path") == "Sessions/Playing" } }
        val start = stub.reports.first { it.optString("_path") == "Sessions/Playing" }
        assertEquals("m1", start.optString("ItemId"))
        assertEquals("DirectPlay", start.optString("PlayMethod"))
        // 120,000 ms times 10,000 gives 1,200,000,000 ticks.
        assertEquals(1_200_000_000L, start.optLong("PositionTicks"))

        // 95 %: the stop is reported, the item is marked played and the resume point goes back to 0.
        manager.handleEvent(event(source, EmbyPlaybackEventName.STOP, 570_000))
        await("the played mark") { stub.items.getValue("m1").played }
        assertTrue(stub.reports.any { it.optString("_path") == "Sessions/Playing/Stopped" })
        assertEquals(0L, state.value.recentItems.first { it.item.id == "m1" }.positionMs)

        // A restart needs a new play session and must begin at 0.
        manager.restart(movie)
        await("the restart") { state.value.playbackSource?.playSessionId != source.playSessionId }
        assertEquals(0L, state.value.resumePositionMs)
    }

    @Test
    fun stopBeforeTheEndKeepsThePositionAndLeavesItemUnplayed() {
        manager.play(movie)
        val source = playedSource()
        // 300,000 of 600,000 ms is 50 %, so the position is kept and the item is not marked
        // played.
        manager.handleEvent(event(source, EmbyPlaybackEventName.STOP, 300_000))
        await("the stop report") { stub.reports.any { it.optString("_path") == "Sessions/Playing/Stopped" } }
        assertFalse(stub.items.getValue("m1").played)
        assertEquals(300_000L, state.value.recentItems.first { it.item.id == "m1" }.positionMs)
    }

    @Test
    fun failuresRecoverThroughDirectPlayRetryAndDirectStreamThenGiveUp() {
        manager.play(movie)
        var source = playedSource()
        // Each network failure moves one recovery step further. The newest source is read back so
        // the next recover call gets the source that failed.
        for (expectedStep in 1..2) {
            manager.recover(EmbyPlaybackFailure(movie, source, 1_000, 600_000, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"))
            await("recovery step $expectedStep") { state.value.playbackSource?.recoveryStep == expectedStep && state.value.loadingPlayback }
            source = state.value.playbackSource!!
        }
        assertEquals(EmbyPlayMethod.DIRECT_STREAM, source.method)
        assertTrue(source.url, "/Videos/m1/stream.wav" in source.url && "api_key=${stub.accessToken}" in source.url)
        // A third failure after direct stream sets the error text.
        manager.recover(EmbyPlaybackFailure(movie, source, 1_000, 600_000, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"))
        assertTrue(state.value.error.orEmpty().startsWith("设备硬解或原画连接失败"))
    }

    @Test
    fun switchingVersionWhilePlayingStopsTheOldSessionAndKeepsThePosition() {
        stub.add(EmbyPlaybackStub.Item("m1b", "Tone", "Movie", "wav", EmbyPlaybackStub.wavTone(2), 600_000L))
        val other = EmbyMediaItem(id = "m1b", name = "Tone", type = "Movie", container = "wav", runtimeTicks = 600_000L * 10_000)
        // The played item lists both versions, so the source offers a variant for m1b.
        manager.play(movie.copy(versions = listOf(movie, other)))
        val source = playedSource()
        val variant = source.variants.first { it.item?.id == "m1b" }
        var prepared: Boolean? = null
        // The variant carries the switch position and a callback, which records whether the switch
        // was prepared.
        manager.selectPlaybackVariant(variant.copy(switchPositionMs = 42_000, onSwitchPrepared = { prepared = it }))
        await("the switch") { state.value.selectedItem?.id == "m1b" }
        assertEquals(true, prepared)
        assertEquals(42_000L, state.value.resumePositionMs)
        assertTrue(state.value.playbackSource!!.url, "/Videos/m1b/stream.wav" in state.value.playbackSource!!.url)
        // The old play session must be reported stopped by its own PlaySessionId.
        await("the stop of the old play session") {
            stub.reports.any { it.optString("_path") == "Sessions/Playing/Stopped" && it.optString("PlaySessionId") == source.playSessionId }
        }
    }

    @Test
    fun switchingRouteWhilePlayingReopensTheStreamOnTheOtherRoute() {
        // Both routes lead to the same stub; r2 adds an /emby path prefix.
        val routes = listOf(EmbyRoute("r1", "直连", stub.url), EmbyRoute("r2", "备用", "${stub.url}/emby"))
        state.update { it.copy(routes = routes, activeRouteId = "r1") }
        val switcher = EmbyPlaybackRouteSwitcher(scope, state, manager, { session }, { session = it }, {})
        manager.play(movie)
        val source = playedSource()
        var done: Boolean? = null
        // Switches to r2 at 30,000 ms; done records the result.
        switcher.switch("r2", 30_000, true, { done = it })
        await("the route switch") { done != null }
        assertEquals(true, done)
        assertEquals("r2", state.value.activeRouteId)
        // The switcher must write the new route's url into the session, through its setter.
        assertEquals("${stub.url}/emby", session.serverUrl)
        assertTrue(state.value.playbackSource!!.url, state.value.playbackSource!!.url.startsWith("${stub.url}/emby/Videos/m1/stream.wav"))
        assertEquals(30_000L, state.value.resumePositionMs)
        await("the stop report of the old session") { stub.reports.any { it.optString("_path") == "Sessions/Playing/Stopped" && it.optString("PlaySessionId") == source.playSessionId } }
    }

    @Test
    fun isoPlaysTheTitleStreamOfTheDiscIndex() {
        val stream = EmbyPlaybackStub.wavTone(1)
        // The disc server is closed by use when the block ends. It serves the tone with a duration
        // of 7,200,000 ms.
        DiscIndexStub(stub.accessToken, stream, 7_200_000).start().use { disc ->
            System.setProperty("hdsky.discindex.url", disc.url)
            stub.add(EmbyPlaybackStub.Item("iso1", "Disc", "Movie", "iso", stream, 7_200_000L))
            manager.play(EmbyMediaItem(id = "iso1", name = "Disc", type = "Movie", container = "iso", path = "/media/Disc.iso"))
            val source = playedSource()
            assertTrue(source.url, "/Videos/iso1/stream.iso?" in source.url)
            // The media source id comes from the stub and is also sent to the disc index, as the
            // last assertion checks.
            assertEquals("ms-iso1", source.mediaSourceId)
            val index = source.discIndex!!
            // The title stream comes from the disc index server with a token, not from Emby.
            assertTrue(index.streamUrl, index.streamUrl.startsWith("${disc.url}/v1/disc-stream?token="))
            assertEquals(7_200_000L, index.durationMs)
            assertEquals("ms-iso1", disc.requests.first().optString("mediaSourceId"))
        }
    }
}
