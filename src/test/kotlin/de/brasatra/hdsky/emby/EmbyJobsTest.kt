/*
 * Drives EmbyViewModel end to end against local EmbyStub and PortalStub servers, covering cloud
 * backup and restore, resume position sync, the shared directory install and the metadata
 * rate-limit notice. Before each test the app is pointed at the portal and logged in to it as UID
 * with the stub's login code. loggedIn then logs a model into Emby and waits until a library row
 * has items. Each wait advances the Robolectric main looper, where the view model resumes, while
 * network threads run in real time. After each test every model logs out, the foreground flag is
 * cleared and both servers close.
 */
package de.brasatra.hdsky.emby

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.EmbyMetadataFeedback
import de.brasatra.hdsky.data.EmbySharedMetadata
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.directory.DirectoryDatabase
import de.brasatra.hdsky.data.directory.DirectoryInstallation
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.stubs.EmbyMediaRoomPortalRoutes
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.stubs.embyServer
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.PortalForegroundStore
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The video library's data-side jobs (cloud backup, resume sync, shared directory, metadata notice) through
 * EmbyViewModel, against the Emby and portal stand-ins; the other jobs are in EmbyUiJobsTest.
 */
@RunWith(RobolectricTestRunner::class)
class EmbyJobsTest {
    private val emby = EmbyStub().start()
    private val portal = PortalStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Collects every model made through model(), so that close can log out each one.
     */
    private val models = mutableListOf<EmbyViewModel>()

    @Before
    fun pointAppAtStandIns() {
        StartScreens.pointAppAt(portal)
        runBlocking {
            val api = PortalApi(context)
            api.authStart(UID.toString())
            // The portal login needs the code that the stub issued for UID after authStart.
            api.authVerify(UID.toString(), portal.loginCode(UID)!!)
        }
    }

    @After
    fun close() {
        models.forEach { it.logout() }
        idle()
        // Clears the flag that sharedDirectoryInstallsIntoSqlite sets, because
        // PortalForegroundStore is reached statically and is not tied to a test instance.
        PortalForegroundStore.setActive("test", false)
        // A failure to close the Emby server is ignored here, so the portal still gets closed.
        runCatching { emby.close() }
        portal.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (and its delays) until [condition] holds. */
    private fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Each pass uses idleFor to move the main looper's clock 100 ms, so delayed posts run, and
        // a 20 ms real sleep lets network threads progress. On timeout, the message carries the
        // last model's error and the directory status.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what (error=${models.lastOrNull()?.state?.value?.error}, directory=${DirectoryInstallation.status.value})"
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun model() = EmbyViewModel(context as android.app.Application).also { models += it }

    private val EmbyViewModel.now: EmbyUiState get() = state.value

    /**
     * Fills the login form the way the screen does, then waits for login, loading to end and a
     * non-empty library row.
     */
    private fun loggedIn(user: String = "alice", password: String = "secret"): EmbyViewModel = model().apply {
        setServerUrl(emby.url)
        setUsername(user)
        setPassword(password)
        login()
        await("login and libraries") { now.loggedIn && now.librarySections.any { it.items.isNotEmpty() } && !now.loading }
    }

    @Test
    fun cloudBackupAndRestoreOnANewDevice() {
        val vm = loggedIn()
        vm.syncCloud(UID)
        vm.backupCloud(UID)
        // The backup counts as done only once the portal's stored config names alice's server id.
        await("backed up", 20_000) { vm.now.cloudBackupAvailable && portalConfig()?.optString("userId") == emby.user("alice").id }
        // commit, not apply, so the preferences are cleared before the next model reads them. That
        // model then acts as a new device that knows only the portal backup.
        context.getSharedPreferences("emby_preferences", 0).edit().clear().commit()
        val device = model()
        assertFalse(device.now.loggedIn)
        device.syncCloud(UID)
        await("restored", 20_000) { device.now.loggedIn && device.now.userName == "alice" }
    }

    @Test
    fun resumePositionsAreSyncedWithThePortal() {
        val vm = loggedIn()
        vm.syncCloud(UID)
        // Recording waits until the preferences name UID as the cloud owner.
        await("owner bound") { context.getSharedPreferences("emby_preferences", 0).getLong("cloud_owner_uid", 0) == UID }
        val item = vm.now.librarySections.flatMap { it.items }.first { it.id == "movie-inception" }
        val playedAt = System.currentTimeMillis()
        // What the player records when it stops: the position goes to the portal's resume list.
        vm.resumeSyncController.record(vm.viewingSession()!!, EmbyHistoryEntry(item, 300_000, 8_880_000, playedAt))
        await("portal resume entry", 20_000) { portalResume().contains("movie-inception") }
        // The server knows the same position from an hour earlier: continue watching takes the portal's date.
        emby.data(emby.user("alice").id, "movie-inception").apply { positionTicks = 3_000_000_000; lastPlayed = Instant.ofEpochMilli(playedAt - 3_600_000) }
        vm.onAppForegrounded()
        await("merged date", 20_000) { vm.now.recentItems.firstOrNull { it.item.id == "movie-inception" }?.lastPlayedAt == playedAt }
    }

    @Test
    fun sharedDirectoryInstallsIntoSqlite() {
        // Links the portal server to this Emby server, and starts from an empty installation
        // status.
        portal.embyServer = emby
        DirectoryInstallation.reset()
        PortalForegroundStore.setActive("test", true)
        val vm = loggedIn("carol", "carol-pass")
        vm.setWatchVisible(true)
        // The install stops at the confirm phase, and background() then lets it continue until the
        // status clears.
        await("install prompt", 20_000) { DirectoryInstallation.status.value?.phase == "confirm" }
        DirectoryInstallation.background()
        await("installed", 30_000) { DirectoryInstallation.status.value == null }
        val session = vm.viewingSession()!!
        // Opens the installed database with the same session and verified scope the view model
        // uses, and reads its counters.
        val stored = DirectoryDatabase(context, session, vm.hybrid.repository.verifiedScope(session)).use { it.stats() }
        // 5 movies (two of them one work, 星际穿越) and a series make 5 works; every movie, series and episode id is an alias.
        assertEquals(5L, stored["active"])
        // The 35 episodes are the 3 and 32 episodes of 黑镜's two seasons, as asserted in
        // EmbyUiJobsTest.
        assertEquals(5L + 1 + 35, stored["aliases"])
        val series = vm.now.librarySections.flatMap { it.items }.first { it.name == "黑镜" }
        vm.openItem(series)
        await("detail from the directory") { vm.now.detailItem?.name == "黑镜" && vm.now.detailSeasons.size == 2 && !vm.now.detailLoading }
    }

    @Test
    fun metadataRateLimitShowsANotice() {
        // Sets the portal's METADATA_LIMITED value to 120_000 before a forced enrich of one movie.
        portal.state(EmbyMediaRoomPortalRoutes.METADATA_LIMITED) { AtomicLong() }.set(120_000)
        val vm = loggedIn()
        val movie = vm.now.librarySections.flatMap { it.items }.first { it.id == "movie-spirited" }
        runBlocking { EmbySharedMetadata(context).enrich(movie, force = true) }
        await("notice") { EmbyMetadataFeedback.notice.value != null }
        // The notice is held by the EmbyMetadataFeedback object and not by a view model, so it is
        // dismissed here.
        EmbyMetadataFeedback.dismiss()
    }

    private fun portalAccount() = portal.accountForUid(UID)

    /**
     * Reads the stored config under the JSONObject's own lock, since the portal server thread may
     * change it while the test reads.
     */
    private fun portalConfig(): JSONObject? = portalAccount().state("emby.config") { JSONObject() }.let { synchronized(it) { it.optJSONObject("config") } }

    private fun portalResume(): String = portalAccount().state("emby.resume") { mutableMapOf<String, MutableMap<String, JSONObject>>() }.toString()

    private companion object {
        // Portal account id used for the login in @Before, for cloud sync and for the portal state
        // reads.
        const val UID = 4242L
    }
}
