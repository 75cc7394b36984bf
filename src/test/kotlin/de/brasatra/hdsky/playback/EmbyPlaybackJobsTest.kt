package de.brasatra.hdsky.playback

import android.os.Looper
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The play button's path: EmbyViewModel prepares the movie, the playback host plays it and the server hears it. */
@RunWith(RobolectricTestRunner::class)
class EmbyPlaybackJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val portal = PortalStub()
    private val emby = EmbyStub().start()
    private val playback = EmbyPlaybackStub().serve(emby)

    @Before
    fun start() {
        portal.start()
        StartScreens.pointAppAt(portal)
    }

    @After
    fun stop() {
        emby.close()
        playback.close()
        portal.close()
    }

    private fun EmbyViewModel.await(what: String, done: (EmbyUiState) -> Boolean): EmbyUiState {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return state.value
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; state=${state.value.error} ${state.value.playbackStatusMessage}")
    }

    @Test
    fun playButtonPreparesPlaysReportsAndClosesTheMovie() {
        val vm = EmbyViewModel(compose.activity.application)
        vm.setServerUrl(emby.url)
        vm.setUsername("alice")
        vm.setPassword("secret")
        vm.login()
        val loggedIn = vm.await("libraries") { it.loggedIn && !it.loading && it.librarySections.any { s -> s.items.isNotEmpty() } }
        val movie = loggedIn.librarySections.flatMap { it.items }.first { it.id == "movie-inception" }

        vm.playItem(movie)
        val prepared = vm.await("the playback source") { it.playbackSource != null && !it.loadingPlayback }
        assertEquals("movie-inception", prepared.selectedItem?.id)
        assertEquals(EmbyPlayMethod.DIRECT_PLAY, prepared.playbackSource!!.method)
        assertTrue(prepared.playbackSource!!.url, prepared.playbackSource!!.url.startsWith("${emby.url}/Videos/movie-inception/stream.wav?"))

        compose.setContent {
            val state by vm.state.collectAsState()
            EmbyPlaybackHost(state, vm, false, 0, null, {}, {}, {}, {}, {})
        }
        // The player opens the stream and the server gets the start report.
        compose.waitUntil(40_000) { shadowOf(Looper.getMainLooper()).idle(); emby.reports.any { it.optString("_path").endsWith("Sessions/Playing") && it.optString("ItemId") == "movie-inception" } }
        assertTrue(playback.rangeRequests.isNotEmpty())

        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.selectedItem == null }
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); emby.reports.any { it.optString("_path").endsWith("Sessions/Playing/Stopped") && it.optString("ItemId") == "movie-inception" } }
        assertNull(vm.state.value.playbackSource)
    }
}
