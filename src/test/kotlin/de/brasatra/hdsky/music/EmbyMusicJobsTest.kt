/*
 * Exercises EmbyMusicViewModel against an EmbyStub server carrying an EmbyMusicStub library of
 * three tracks. It covers login persistence, browsing, search, favourites, playlists, queue
 * playback, repeat and shuffle, and downloads. Each test resets the process, the session
 * preferences and the download folder, then logs in through loggedIn. Results are checked both in
 * view-model state and in the stub's recorded requests and data. The private await drives the main
 * looper so that coroutines and playback can progress.
 */
package de.brasatra.hdsky.music

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.stubs.EmbyMusicStub
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.ui.EmbyMusicViewModel
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Music room jobs through EmbyMusicViewModel against the Emby stand-in with its music library. */
@RunWith(RobolectricTestRunner::class)
class EmbyMusicJobsTest {
    private lateinit var emby: EmbyStub
    private lateinit var music: EmbyMusicStub
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun start() {
        // Clears the stored session and the emby_music folder under filesDir, so a login or
        // download kept by an earlier test does not carry over.
        StartScreens.freshProcess()
        app.getSharedPreferences("emby_music_session", Context.MODE_PRIVATE).edit().clear().commit()
        File(app.filesDir, "emby_music").deleteRecursively()
        emby = EmbyStub().start()
        // Tracks long enough that the first is still playing when the test looks (Robolectric plays faster than real time).
        music = EmbyMusicStub(emby, seconds = 30).install()
    }

    @After
    fun stop() = emby.close()

    /**
     * Checks the condition before idling, so a condition that already holds returns at once.
     * Otherwise the looper runs in 20 ms steps with 10 ms sleeps until 15 s pass, then fails
     * naming the step.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Logs in with the working credentials and waits until at least one library has loaded.
     */
    private fun loggedIn(): EmbyMusicViewModel = EmbyMusicViewModel(app).apply {
        setServerUrl(emby.url)
        setUsername("alice")
        setPassword("secret")
        login()
        await("login") { state.value.loggedIn && state.value.libraries.isNotEmpty() }
    }

    @Test
    fun loginIsKeptAcrossRestartsUntilLogout() {
        val first = EmbyMusicViewModel(app)
        first.setServerUrl(emby.url)
        first.setUsername("alice")
        first.setPassword("wrong")
        first.login()
        // A wrong password yields an error and no login.
        await("error") { first.state.value.error != null }
        assertFalse(first.state.value.loggedIn)
        first.setPassword("secret")
        first.login()
        await("login") { first.state.value.loggedIn && first.state.value.libraries.isNotEmpty() }
        assertEquals(listOf("音乐"), first.state.value.libraries.map { it.name })
        assertEquals(3, first.state.value.updatedItems.count { it.type == "Audio" })
        // A new view model reports being logged in, with the user name, right after construction
        // and before any await, so the session is restored when it is built. Only the libraries
        // load later. After logout, another new instance is logged out.
        val restarted = EmbyMusicViewModel(app)
        assertTrue(restarted.state.value.loggedIn)
        assertEquals("alice", restarted.state.value.userName)
        await("libraries after restart") { restarted.state.value.libraries.isNotEmpty() }
        restarted.logout()
        assertFalse(EmbyMusicViewModel(app).state.value.loggedIn)
    }

    @Test
    fun browseSearchFavouriteAndPlaylists() {
        val vm = loggedIn()
        vm.openLibrary(vm.state.value.libraries.single())
        await("library") { vm.state.value.browseItems.any { it.type == "MusicAlbum" } }
        vm.openContainer(vm.state.value.browseItems.first { it.type == "MusicAlbum" })
        // The album holds all three tracks, each reporting the same album name.
        await("album") { vm.state.value.browseItems.size == 3 }
        assertEquals(listOf("夜航", "夜航", "夜航"), vm.state.value.browseItems.map { it.album })
        vm.goBackBrowse()
        await("back") { vm.state.value.browseItems.any { it.type == "MusicAlbum" } }
        vm.setSearchQuery("第二")
        vm.search()
        await("search") { vm.state.value.searchResults.isNotEmpty() }
        val second = vm.state.value.searchResults.single()
        vm.toggleFavorite(second)
        // The favourite is confirmed in the server's user data, not just in view-model state.
        await("favourite") { emby.data(emby.user("alice").id, "track-2").favorite }
        vm.openSection(EmbyMusicSection.FAVORITES)
        await("favourites") { vm.state.value.sectionItems.map { it.id } == listOf("track-2") }
        vm.createPlaylistAndAdd(second, "通勤")
        await("playlist") { vm.state.value.playlists.any { it.name == "通勤" } }
        val playlist = vm.state.value.playlists.first { it.name == "通勤" }
        vm.addToPlaylist(vm.state.value.updatedItems.first { it.id == "track-3" }, playlist)
        // The stub's playlist must list track-2, added on creation, before track-3.
        await("added") { music.playlists[playlist.id] == listOf("track-2", "track-3") }
        vm.closeMusicNavigation()
        assertTrue(vm.state.value.breadcrumbs.isEmpty() && vm.state.value.section == null)
    }

    @Test
    fun playQueueThroughMedia3() {
        val vm = loggedIn()
        val tracks = vm.state.value.updatedItems.filter { it.type == "Audio" }.sortedBy { it.id }
        // Sorting by id makes the queue track-1, track-2, track-3, and playback starts at index 0.
        vm.play(tracks[0], tracks)
        await("playing") { vm.playbackState.value?.playing == true }
        assertEquals("track-1", vm.playbackState.value!!.item.id)
        vm.skipNext()
        await("next") { vm.playbackState.value?.item?.id == "track-2" }
        vm.seekTo(2_000)
        await("seek") { (vm.playbackState.value?.positionMs ?: 0) >= 2_000 }
        vm.setPlaybackSpeed(1.5f)
        await("speed") { vm.playbackState.value?.speed == 1.5f }
        vm.toggle()
        await("paused") { vm.playbackState.value?.playing == false }
        // Moving index 2 to 0 turns [1,2,3] into [3,1,2], and removing index 0 leaves [1,2].
        // Enqueueing track-3 again makes three entries. Queue edits show in state without waiting.
        vm.moveQueueItem(2, 0)
        assertEquals(listOf("track-3", "track-1", "track-2"), vm.state.value.queue.map { it.id })
        vm.removeQueueItem(0)
        assertEquals(listOf("track-1", "track-2"), vm.state.value.queue.map { it.id })
        vm.enqueue(tracks[2])
        assertEquals(3, vm.state.value.queue.size)
        vm.setSleepTimer(15)
        assertEquals(15, vm.state.value.sleepTimerMinutes)
        vm.clearQueue()
        // Clearing the queue removes the playback state entirely. The stream request proves that
        // track-1 was fetched from the server.
        assertNull(vm.playbackState.value)
        assertTrue(emby.requests.any { it.startsWith("GET /Audio/track-1/stream") })
    }

    @Test
    fun repeatAllWrapsTheQueueAndShuffleKeepsEveryTrack() {
        val vm = loggedIn()
        val tracks = vm.state.value.updatedItems.filter { it.type == "Audio" }.sortedBy { it.id }
        // Starting on the last track leaves no next track until repeat is ALL, when skipping wraps
        // to track-1.
        vm.play(tracks[2], tracks)
        await("last track") { vm.playbackState.value?.item?.id == "track-3" }
        assertFalse(vm.playbackState.value!!.canNext)
        vm.cycleRepeatMode()
        assertEquals(EmbyMusicRepeatMode.ALL, vm.state.value.repeatMode)
        vm.skipNext()
        await("wrapped") { vm.playbackState.value?.item?.id == "track-1" }
        vm.setShuffleEnabled(true)
        val seen = mutableSetOf<String>()
        // Three shuffled skips over three tracks must visit every id. The idle after each skip
        // lets the player switch before the next read.
        repeat(3) {
            seen += vm.playbackState.value!!.item.id
            vm.skipNext()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(setOf("track-1", "track-2", "track-3"), seen)
        vm.cycleRepeatMode()
        // Two more cycles return to OFF, so the repeat cycle has three modes.
        vm.cycleRepeatMode()
        assertEquals(EmbyMusicRepeatMode.OFF, vm.state.value.repeatMode)
        vm.stop()
    }

    @Test
    fun downloadListPlayOfflineAndRemove() {
        val vm = loggedIn()
        val track = vm.state.value.updatedItems.first { it.id == "track-1" }
        vm.download(track)
        await("downloaded") { vm.state.value.downloads.map { it.id } == listOf("track-1") }
        assertEquals("夜航", vm.state.value.downloads.single().album)
        // The stream request count is taken before offline playback and must not grow, so the
        // download plays from local storage.
        val streamed = emby.requests.count { it.startsWith("GET /Audio/") }
        vm.playDownloaded(vm.state.value.downloads.single())
        await("offline playing") { vm.playbackState.value?.playing == true }
        assertEquals(streamed, emby.requests.count { it.startsWith("GET /Audio/") })
        vm.stop()
        vm.removeDownload(track)
        assertTrue(vm.state.value.downloads.isEmpty())
        // A new view model also sees no downloads, so the removal is persisted.
        assertTrue(EmbyMusicViewModel(app).state.value.downloads.isEmpty())
    }
}
