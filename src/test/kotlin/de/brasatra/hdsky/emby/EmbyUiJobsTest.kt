/*
 * Exercises EmbyViewModel's user-facing jobs against a local EmbyStub: login and restore, home
 * rows, library browsing with sort and filter, library order synced to a PortalStub, search,
 * versions and seasons, refresh, favourite and played marks, continue watching, and route
 * failover. Tests build models through model() and drive them with the model's setters and
 * actions. loggedIn fills the form, logs in and waits until a library row has items. Some effects
 * are read from state right after a call, and others through await, which idles the main looper
 * until a condition holds. The numbers come from the stub data: lib-movies holds three movies, and
 * 黑镜 has seasons of 3 and 32 episodes.
 */
package de.brasatra.hdsky.emby

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.ui.EmbyViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs of the WATCH tab's Emby client, run through EmbyViewModel against the Emby stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmbyUiJobsTest {
    private val portal = PortalStub()
    private val emby = EmbyStub().start()
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val models = mutableListOf<EmbyViewModel>()

    @Before
    fun start() {
        portal.start()
        StartScreens.pointAppAt(portal)
    }

    @After
    fun stop() {
        emby.close()
        portal.close()
    }

    private fun model() = EmbyViewModel(app).also { models += it }

    /** Runs the main looper until [done] holds for the state (the view model's work ends on Main). */
    private fun EmbyViewModel.await(what: String, done: (EmbyUiState) -> Boolean): EmbyUiState {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return state.value
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; state=${state.value}")
    }

    private fun loggedIn(user: String = "alice", password: String = "secret"): EmbyViewModel = model().apply {
        setServerUrl(emby.url)
        setUsername(user)
        setPassword(password)
        login()
        await("libraries") { it.loggedIn && !it.loading && it.librarySections.any { s -> s.items.isNotEmpty() } }
    }

    @Test
    fun loginShowsErrorsRestoresOnStartAndLogsOut() {
        val first = model()
        first.login()
        // The empty form is rejected before login returns, so the error is read without waiting.
        assertEquals("请输入 Emby 服务器地址", first.state.value.error)
        first.setServerUrl(emby.url); first.setUsername("alice"); first.setPassword("wrong"); first.login()
        // With a wrong password, the server's own message becomes the state error.
        assertEquals("Invalid username or password entered.", first.await("login error") { it.error != null && !it.loading }.error)

        val vm = loggedIn()
        assertEquals("alice", vm.state.value.userName)
        assertEquals(listOf(emby.url), vm.state.value.routes.map { it.url })
        // A fresh model, with nothing filled in, logs in by itself from what vm saved.
        val restored = model().await("restored login") { it.loggedIn && it.librarySections.isNotEmpty() }
        assertEquals("alice", restored.userName)
        vm.logout()
        assertFalse(vm.state.value.loggedIn)
        // After logout, a fresh model no longer restores the login.
        assertFalse(model().state.value.loggedIn)
    }

    @Test
    fun homeHasResumeFavouritesLibraryRowsAndVirtualLibraries() {
        val alice = emby.user("alice").id
        // At 100 ns per tick, 30 * 60 * 10_000_000 ticks are a 30-minute resume position, set on
        // the server before login.
        emby.data(alice, "movie-inception").apply { positionTicks = 30 * 60 * 10_000_000L; lastPlayed = java.time.Instant.now() }
        emby.data(alice, "movie-avatar").favorite = true
        val state = loggedIn().await("resume row") { it.recentItems.isNotEmpty() && it.favoriteItems.isNotEmpty() }
        assertEquals("movie-inception", state.recentItems.first().item.id)
        assertEquals(listOf("movie-avatar"), state.favoriteItems.map { it.id })
        val rows = state.librarySections.map { it.library.id }
        assertTrue(rows.toString(), rows.containsAll(listOf("lib-movies", "lib-uhd", "lib-tv")))
        // Besides the server's libraries, the home also lists the row hdsky:recent-added, which
        // does not come from the server.
        assertTrue(rows.toString(), "hdsky:recent-added" in rows)
    }

    @Test
    fun browseSortFilterAndGoBack() {
        val vm = loggedIn()
        val movies = vm.state.value.libraries.first { it.id == "lib-movies" }
        vm.selectLibrary(movies)
        // A library view has one breadcrumb and a section flagged as a grid.
        var state = vm.await("library grid") { it.breadcrumbs.size == 1 && !it.loading && it.homeSections.any { s -> s.grid } }
        fun grid(s: EmbyUiState) = s.homeSections.first { it.grid }.items.map { it.name }
        assertEquals(3, grid(state).size)
        vm.setSortMode(EmbySortMode.YEAR)
        // YEAR sorts newest first: 星际穿越 from 2014, 盗梦空间 from 2010 and 千与千寻 from 2001.
        state = vm.await("year order") { it.sortMode == EmbySortMode.YEAR && grid(it).first() == "星际穿越" }
        assertEquals(listOf("星际穿越", "盗梦空间", "千与千寻"), grid(state))
        vm.setLibraryFilter(EmbyLibraryFilter(ultraHdOnly = true))
        // None of the lib-movies items passes the 4K filter, so the grid is either empty or gone.
        vm.await("4K filter") { it.homeSections.none { s -> s.grid } || grid(it).isEmpty() }
        vm.goBack()
        // goBack clears the breadcrumbs before it returns.
        assertTrue(vm.state.value.breadcrumbs.isEmpty())
    }

    @Test
    fun arrangeLibrariesIsKeptLocallyAndSyncedToThePortal() {
        val uid = 4242L
        val portalApi = PortalApi(app)
        // The library order is synced through the portal account, so the portal login comes before
        // sync.
        runBlocking { portalApi.authStart(uid.toString()); portalApi.authVerify(uid.toString(), portal.loginCode(uid)!!) }
        val vm = loggedIn()
        vm.syncCloud(uid)
        vm.setLibraryVisibility("lib-uhd", false)
        vm.moveLibraryUp("lib-tv")
        val order = vm.state.value.librarySettings.map { it.library.id to it.visible }
        // Hiding lib-uhd takes it out of the visible libraries at once, while the portal copy is
        // awaited below.
        assertFalse(vm.state.value.libraries.any { it.id == "lib-uhd" })
        vm.await("portal order") {
            // Polls the portal's saved order until it has a revision and an entry marked hidden.
            val saved = runBlocking { portalApi.get("/api/portal/media-library-order") } as JSONObject
            saved.optLong("revision") > 0 && saved.getJSONArray("entries").toString().contains("\"visible\":false")
        }
        // A fresh model loads the same order and visibility that vm saved.
        val again = model().await("saved order") { it.librarySettings.isNotEmpty() && !it.loading }
        assertEquals(order, again.librarySettings.map { it.library.id to it.visible })
        vm.resetLibrarySettings()
        assertTrue(vm.state.value.librarySettings.all { it.visible })
    }

    @Test
    fun searchKeepsHistoryAndClears() {
        val vm = loggedIn()
        vm.setSearchQuery("星际")
        vm.search()
        val state = vm.await("search results") { it.searchStatus == "success" }
        assertTrue(state.searchMode)
        // Search returns both versions of 星际穿越 as separate items.
        assertEquals(setOf("movie-interstellar", "movie-interstellar-uhd"), state.items.map { it.id }.toSet())
        // The new query is first in the search history.
        assertEquals("星际", state.searchHistory.first())
        vm.clearSearch()
        assertFalse(vm.state.value.searchMode)
        assertEquals("", vm.state.value.searchQuery)
    }

    @Test
    fun movieVersionsAndSeriesSeasons() {
        val vm = loggedIn()
        val movie = vm.state.value.librarySections.flatMap { it.items }.first { it.id == "movie-interstellar" }
        vm.openItem(movie)
        // Opening the lib-movies version loads the lib-uhd version as well.
        val detail = vm.await("movie versions") { !it.detailLoading && it.detailVersions.size >= 2 }
        assertEquals(setOf("movie-interstellar", "movie-interstellar-uhd"), detail.detailVersions.map { it.id }.toSet())
        // The cast may come with the detail item or only with one of its versions, so either one
        // passes.
        assertTrue(detail.detailItem!!.cast.any { it.name == "马修·麦康纳" } || detail.detailVersions.any { v -> v.cast.isNotEmpty() })
        vm.goBack()
        val series = vm.state.value.librarySections.flatMap { it.items }.first { it.id == "series-blackmirror" }
        vm.openItem(series)
        val seasons = vm.await("seasons") { !it.detailLoading && it.detailSeasons.size == 2 }.detailSeasons
        // Seasons of 3 and 32 episodes. These 35 episodes are the aliases counted in EmbyJobsTest.
        assertEquals(listOf(3, 32), seasons.map { it.episodes.size })
        vm.selectSeason(seasons[1].id)
        assertEquals(seasons[1].id, vm.state.value.selectedSeasonId)
    }

    @Test
    fun refreshReloadsFromTheServer() {
        val vm = loggedIn()
        emby.add(EmbyStub.Item(org.json.JSONObject().put("Id", "movie-new").put("Name", "新片").put("Type", "Movie")
            .put("ParentId", "lib-movies").put("_library", "lib-movies").put("MediaType", "Video")))
        // A movie added after login shows up only after refresh reloads from the server.
        vm.refresh()
        vm.await("new movie") { s -> s.librarySections.any { it.items.any { item -> item.id == "movie-new" } } }
        vm.refreshMediaRoom()
        vm.await("media room reload") { !it.loading }
    }

    @Test
    fun marksReachTheServerAndAPendingMarkCanBeUndone() {
        val vm = loggedIn()
        val alice = emby.user("alice").id
        val movie = vm.state.value.librarySections.flatMap { it.items }.first { it.id == "movie-inception" }
        vm.toggleFavorite(movie)
        vm.await("favourite sent") { emby.data(alice, "movie-inception").favorite }
        // The item is looked up again, so the toggle starts from its current marks.
        vm.togglePlayed(vm.state.value.librarySections.flatMap { it.items }.first { it.id == "movie-inception" })
        vm.await("played sent") { emby.data(alice, "movie-inception").played }
        fun inception() = vm.state.value.librarySections.flatMap { it.items }.first { it.id == "movie-inception" }
        // Waits until neither mark is pending before unmarking both.
        vm.await("marks settled") { inception().let { it.pendingFavoriteTarget == null && it.pendingPlayedTarget == null } }
        // Unmarking both at once: the end of the favourite sync keeps the newer played mark.
        vm.toggleFavorite(inception())
        vm.togglePlayed(inception())
        vm.await("unmarks settled") { inception().let { it.pendingFavoriteTarget == null && it.pendingPlayedTarget == null } }
        // Both the server and the local item end up unplayed.
        assertFalse(emby.data(alice, "movie-inception").played)
        assertFalse(inception().isPlayed)

        // With the server closed, the favourite cannot be sent. The model reports an error, and
        // the item keeps true as its pending favourite target until cancelPendingPersonal clears
        // it.
        emby.close()
        val current = vm.state.value.librarySections.flatMap { it.items }.first { it.id == "movie-spirited" }
        vm.toggleFavorite(current)
        val pending = vm.await("offline mark") { it.error != null }.librarySections.flatMap { it.items }.first { it.id == "movie-spirited" }
        assertEquals(true, pending.pendingFavoriteTarget)
        vm.cancelPendingPersonal(pending, true)
        assertNull(vm.state.value.librarySections.flatMap { it.items }.first { it.id == "movie-spirited" }.pendingFavoriteTarget)
    }

    @Test
    fun continueWatchingRemoveAndOpenSeries() {
        val alice = emby.user("alice").id
        // At 100 ns per tick, this is a 10-minute resume position, set before login so that it
        // shows in the first resume row.
        emby.data(alice, "movie-inception").apply { positionTicks = 10 * 60 * 10_000_000L; lastPlayed = java.time.Instant.now() }
        val vm = loggedIn()
        val entry = vm.await("resume row") { it.recentItems.isNotEmpty() }.recentItems.first()
        vm.removeRecent(entry.item)
        // The removed entry leaves the row as soon as removeRecent returns.
        assertTrue(vm.state.value.recentItems.none { it.item.id == entry.item.id })
        // Takes an episode from the rows if one exists, and otherwise copies the series item as an
        // episode of 黑镜. Either way openRecentDetails gets an Episode that has a seriesId.
        val episode = vm.state.value.librarySections.flatMap { it.items }.firstOrNull { it.type == "Episode" }
            ?: vm.state.value.librarySections.flatMap { it.items }.first { it.id == "series-blackmirror" }
        vm.openRecentDetails(episode.copy(type = "Episode", seriesId = "series-blackmirror", seriesName = "黑镜"))
        // An episode opens the detail of its series, not of itself.
        assertEquals("series-blackmirror", vm.await("series detail") { it.detailItem != null }.detailItem!!.id)
    }

    @Test
    fun routesAddTestSelectRemoveAndFailOver() {
        val vm = loggedIn()
        val second = EmbyStub().start()
        try {
            // Copying the tokens makes the existing session's token valid on the second server
            // too.
            second.tokens.putAll(emby.tokens)
            // Two URLs in one text add two routes next to the login route, hence 3 in total.
            vm.addRoute("备用", "${second.url}\nhttp://127.0.0.1:9")
            assertEquals("已添加 2 条线路", vm.state.value.message)
            assertEquals(3, vm.state.value.routes.size)
            vm.testRoutes()
            val health = vm.await("route tests") { s -> s.routeHealth.size == 3 && s.routeHealth.values.none { it.status == EmbyRouteTestStatus.TESTING } }.routeHealth
            // routeHealth is keyed by route id, so each route's URL is mapped to its test status.
            val byUrl = vm.state.value.routes.associate { it.url to health[it.id]!!.status }
            assertEquals(EmbyRouteTestStatus.ONLINE, byUrl[second.url])
            assertEquals(EmbyRouteTestStatus.OFFLINE, byUrl["http://127.0.0.1:9"])
            vm.removeRoute(vm.state.value.routes.first { it.url == "http://127.0.0.1:9" }.id)
            assertEquals(2, vm.state.value.routes.size)

            // The active route goes down: the next load moves to the other route of the same server.
            emby.close()
            vm.refresh()
            // Waits until the active route is the second server's and loading has ended, after
            // which the rows must hold items again.
            val switched = vm.await("failover") { s -> s.routes.firstOrNull { it.id == s.activeRouteId }?.url == second.url && !s.loading }
            assertNotNull(switched.librarySections.firstOrNull { it.items.isNotEmpty() })
        } finally {
            second.close()
        }
    }

    @Test
    fun foregroundAndWatchVisibleRefreshResumeRow() {
        val vm = loggedIn()
        val alice = emby.user("alice").id
        // This resume position is set after login, so it reaches the row through the reload that
        // onAppForegrounded starts.
        emby.data(alice, "movie-avatar").apply { positionTicks = 5 * 60 * 10_000_000L; lastPlayed = java.time.Instant.now() }
        vm.onAppForegrounded()
        vm.await("resume after foreground") { s -> s.recentItems.any { it.item.id == "movie-avatar" } }
        vm.setWatchVisible(true)
        vm.watchDetailOpened("movie-avatar")
        vm.setWatchVisible(false)
    }
}
