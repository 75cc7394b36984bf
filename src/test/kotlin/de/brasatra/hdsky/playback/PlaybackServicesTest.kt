/*
 * Runs the services around playback against local stub servers under Robolectric: disc index
 * lookup, DLNA casting, silver-drop claims on the portal, and cache preloading. Server addresses
 * are set through system properties before the client under test is built, so each client talks to
 * the stub started in the same test. awaitMain polls with a 15 s wall-clock deadline and idles the
 * main looper between checks, where results posted to the main thread arrive.
 */
package de.brasatra.hdsky.playback

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.EmbyCastMedia
import de.brasatra.hdsky.data.EmbyDiscIndexClient
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.stubs.DiscIndexStub
import de.brasatra.hdsky.stubs.DlnaRendererStub
import de.brasatra.hdsky.stubs.EmbyPlaybackStub
import de.brasatra.hdsky.stubs.EmbySilverDropPortalRoutes
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.loginCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Disc index, DLNA cast, silver drop and cache preload against their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServicesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun awaitMain(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun isoLookupIsSignedForcesTracksAndRejectsForeignSignatures() {
        val stream = EmbyPlaybackStub.wavTone(1)
        // The stub accepts "token-1", which the session below uses, and reports a 7_200_000 ms
        // disc.
        DiscIndexStub("token-1", stream, 7_200_000).start().use { disc ->
            System.setProperty("hdsky.discindex.url", disc.url)
            val session = EmbySession("http://127.0.0.1:1", "token-1", "user-1", "tester", "hdsky-android")
            val item = EmbyMediaItem(id = "iso1", name = "Disc", type = "Movie", container = "iso", path = "/m/Disc.iso")
            val source = EmbyPlaybackSource("http://127.0.0.1:1/Videos/iso1/stream.iso", "ps", "ms-iso1", method = EmbyPlayMethod.DIRECT_PLAY, container = "iso")
            // lookup suspends, so runBlocking waits for its result on the test thread.
            val index = runBlocking { EmbyDiscIndexClient().lookup(session, item, source) }
            assertNotNull(index)
            assertEquals(800, index!!.playlist)
            assertEquals(7_200_000L, index.durationMs)
            // The index replaces the iso URL with a tokenized stream URL served by the disc index.
            assertTrue(index.streamUrl, index.streamUrl.startsWith("${disc.url}/v1/disc-stream?token="))
            // No tracks in the first answer (old catalog), so the lookup was repeated with force.
            assertEquals(listOf("eng", "chi"), index.tracks.map { it.language })
            // Two requests were made: the first without force, the repeat with force true.
            assertEquals(listOf(false, true), disc.requests.map { it.optBoolean("force", false) })
            // A source without a media source id, or a plain file, needs no index.
            assertNull(runBlocking { EmbyDiscIndexClient().lookup(session, item, source.copy(mediaSourceId = "")) })
            // From here on the stub signs its answers wrongly, and lookup returns null instead of
            // an index.
            disc.signWrongly = true
            assertNull(runBlocking { EmbyDiscIndexClient().lookup(session, item, source) })
        }
    }

    @Test
    fun castToDlnaRendererPlaysSeeksAndStops() {
        DlnaRendererStub().start().use { tv ->
            System.setProperty("hdsky.ssdp.address", tv.ssdpAddress)
            var connectedAt = -1L
            var disconnectedAt = -1L
            val controller = EmbyCastController(
                context,
                media = { EmbyCastMedia("http://127.0.0.1:9/Videos/m1/stream.mp4?Static=true", "Tone", "video/mp4", 30_000, 60_000) },
                onConnected = { connectedAt = it },
                onDisconnected = { disconnectedAt = it },
            )
            // Robolectric has no Play services, so the Cast SDK is reported unavailable and only
            // DLNA remains.
            assertFalse(controller.uiState.value.sdkAvailable)
            controller.discoverDlnaDevices()
            awaitMain("discovery") { !controller.uiState.value.dlnaDiscovering }
            val device = controller.uiState.value.dlnaDevices.single()
            assertEquals("Living Room TV", device.name)
            // Connecting loads the URL from the media lambda and reports the starting position
            // 30_000 through onConnected.
            controller.connectDlna(device)
            awaitMain("connection") { controller.uiState.value.connected }
            assertEquals(30_000L, connectedAt)
            assertEquals("http://127.0.0.1:9/Videos/m1/stream.mp4?Static=true", tv.currentUri)
            assertEquals("PLAYING", tv.state)
            controller.seekTo(45_000)
            // The first three recorded actions come before the seek, so only a later Seek counts.
            awaitMain("remote seek") { "Seek" in tv.actions.drop(3) }
            assertTrue(tv.positionMs() >= 45_000)
            controller.togglePlayback()
            awaitMain("remote pause") { tv.state == "PAUSED_PLAYBACK" }
            // With notifyCast true the renderer is stopped too, and onDisconnected gets a position
            // of at least the 45 s seek target.
            controller.stopAndDisconnect(notifyCast = true)
            awaitMain("remote stop") { tv.state == "STOPPED" }
            assertFalse(controller.uiState.value.connected)
            assertTrue(disconnectedAt >= 45_000)
            controller.release()
        }
    }

    @Test
    fun silverDropClaimsPayOncePerDropUpToTheDailyQuota() {
        PortalStub().start().use { portal ->
            System.setProperty("hdsky.portal.url", portal.url)
            val api = PortalApi(context)
            runBlocking {
                // Login takes two steps: the code the stub issued for uid 2001 verifies the
                // started request.
                api.authStart("2001")
                api.authVerify("2001", portal.loginCode(2001)!!)
                fun claim(drop: String) = EmbySilverDropClaimRequest(drop, "watch-1", 0, "m1")
                val first = api.claimEmbySilverDrop(claim("d1"))
                assertTrue(first.claimed)
                assertEquals(EmbySilverDropPortalRoutes.AMOUNT, first.amount)
                // Claiming drop d1 a second time pays nothing.
                assertFalse(api.claimEmbySilverDrop(claim("d1")).claimed)
                api.claimEmbySilverDrop(claim("d2"))
                // The third paid drop already reports the daily limit, so the quota is three
                // drops.
                assertTrue(api.claimEmbySilverDrop(claim("d3")).dailyLimitReached)
                // A fourth drop is refused and is still flagged as over the limit.
                val over = api.claimEmbySilverDrop(claim("d4"))
                assertFalse(over.claimed)
                assertTrue(over.dailyLimitReached)
            }
            // The balance is the account's 10_000 plus three paid drops: d1, d2 and d3.
            assertEquals(10_000 + 3 * EmbySilverDropPortalRoutes.AMOUNT, portal.accountForUid(2001).balance)
        }
    }

    @Test
    fun preloadCachesTheWindowAheadWithRangeRequests() {
        val emby = EmbyPlaybackStub().start()
        val media = EmbyPlaybackStub.wavTone(30)
        emby.add(EmbyPlaybackStub.Item("m2", "Tone", "Movie", "wav", media, 30_000))
        val url = "${emby.url}/Videos/m2/stream.wav?Static=true&api_key=${emby.accessToken}"
        // An IO scope with a SupervisorJob, so a failing child does not cancel the scope. It is
        // cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // The window runs from 10_000 to 30_000 ms of a 30_000 ms stream of the given byte
            // size.
            val job = EmbyPlaybackCache.preloadCurrentPlaybackWindow(
                context, url, 128_000, 10_000, 30_000, media.size.toLong(), 256, "test:m2", scope
            ) {}
            assertNotNull(job)
            runBlocking { job!!.join() }
            // Worked number: 10_000 of 30_000 ms maps to one third of the byte size, the first
            // byte the preload requests.
            val from = media.size.toLong() / 3
            assertTrue(EmbyPlaybackCache.cachedLength(url, from, 64 * 1024) > 0)
            // Nothing before the window was fetched.
            assertEquals(0L, EmbyPlaybackCache.cachedLength(url, 0, 1))
            assertTrue(emby.rangeRequests.toString(), emby.rangeRequests.any { it.startsWith("bytes=$from-") })
            // Once the job has finished, the whole window counts as cached.
            assertTrue(EmbyPlaybackCache.isPlaybackRangeCached(url, 10_000, 30_000, media.size.toLong(), 128_000))
        } finally {
            scope.cancel()
            emby.close()
        }
    }
}
