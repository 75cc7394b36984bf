/*
 * Exercises SiteResourcesViewModel against the local portal from startPortal, which serves both
 * the portal API and the site pages, plus the real daemons from TestDaemons for pushes. Tests log
 * in by handing a cookie to completeLogin. They then step through listing, paging, search,
 * category filter and order, posters and detail; the login card, cookie backup, logout and
 * restore; pushes with their options; and a push failing on a refused cookie. Each test waits on
 * the view model's StateFlow with await, which runs the main looper, and wraps its work in use so
 * the portal is closed at the end.
 */
package de.brasatra.hdsky.downloader

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.backupHDSkyCookie
import de.brasatra.hdsky.data.downloadHDSkyCookie
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.model.groupSiteTorrents
import de.brasatra.hdsky.data.QbittorrentClient
import de.brasatra.hdsky.data.TransmissionClient
import de.brasatra.hdsky.ui.SiteResourcesViewModel
import de.brasatra.hdsky.ui.screens.SiteResourcesScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The site page's jobs: the portal relay (stand-in), the site cookie, and pushing to the real daemons. */
@RunWith(RobolectricTestRunner::class)
class SiteResourcesJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Its uid 880001 is the one startPortal signs in by default and the one passed to
     * syncCookieCloud below.
     */
    private val cookie = "c_secure_uid=880001; c_secure_pass=abc123"

    /**
     * Logs in with the test cookie and blocks until the first page after login has finished
     * loading.
     */
    private fun SiteResourcesViewModel.loggedIn(): SiteResourcesUiState {
        completeLogin(cookie)
        return state.await { it.loaded && !it.loading }
    }

    @Test
    fun browseListSearchCategoriesPagingGroupsAndDetail() {
        startPortal().use {
            val vm = SiteResourcesViewModel(app)
            var state = vm.loggedIn()
            assertEquals(listOf(10101L, 10102L, 10103L, 10201L), state.items.map { it.id })
            assertEquals(listOf(401, 402, 404), state.categories.map { it.id })
            // Page 1 holds four items, and the portal reports a further page.
            assertTrue(state.hasNextPage)
            val first = state.items.first()
            assertEquals("Free", first.promotion)
            assertEquals("2.10 GB", first.size)
            assertEquals(41, first.seeders)
            assertEquals("TV Series/剧集", first.category)
            // The three Quiet Coast releases form one group with two formats; the film stands alone.
            val groups = groupSiteTorrents(state.items)
            assertEquals(listOf(3, 1), groups.map { it.torrents.size })
            assertEquals("静谧海岸 第一季 第1集", groups[0].chineseTitle)
            assertEquals(2, groups[0].formatGroups.size)

            // Page 2 holds the remaining two ids and reports no further page.
            vm.nextPage()
            state = vm.state.await { it.page == 2 && !it.loading }
            assertEquals(listOf(10202L, 10301L), state.items.map { it.id })
            assertFalse(state.hasNextPage)
            // Returns to page 1 so the search and category steps start from the first page.
            vm.previousPage()
            vm.state.await { it.page == 1 && !it.loading }

            vm.setQuery("coast")
            vm.search()
            // The condition also requires three items, so a state where the query is already set
            // but the search has not begun loading is not taken.
            assertEquals(3, vm.state.await { it.query == "coast" && !it.loading && it.items.size == 3 }.items.size)
            // Clears the search first so the category result is not narrowed by "coast".
            vm.clearSearch()
            vm.selectCategory(401)
            assertEquals(listOf(10201L, 10202L), vm.state.await { it.selectedCategoryId == 401 && !it.loading && it.items.size == 2 }.items.map { it.id })

            // Only 404 and 401 are given: they move to the front in that order, and 402 follows
            // them.
            vm.saveCategoryOrder(listOf(404, 401))
            assertEquals(listOf(404, 401, 402), vm.state.value.categories.map { it.id })
            // A fresh view model reads the same order, so saveCategoryOrder persists it beyond one
            // instance.
            val again = SiteResourcesViewModel(app)
            again.ensureLoaded()
            assertEquals(listOf(404, 401, 402), again.state.await { it.loaded && !it.loading }.categories.map { it.id })

            // resolvePoster fills posterUrl on the listed item, and the await waits for that
            // update.
            vm.resolvePoster(vm.state.value.items.first { it.id == 10201L })
            vm.state.await { s -> s.items.first { it.id == 10201L }.posterUrl == "/site/posters/northern-lights.jpg" }
            // After the 401 filter, the first item is 10201, whose detail carries its download
            // link and the poster resolved above.
            vm.openDetail(vm.state.value.items.first())
            val detail = vm.state.await { !it.detailLoading && it.detail?.downloadUrl?.isNotBlank() == true }.detail!!
            assertEquals("download.php?id=10201", detail.downloadUrl)
            assertEquals("/site/posters/northern-lights.jpg", detail.posterUrl)
            assertTrue(detail.description.contains("北方之光"))
            vm.closeDetail()
        }
    }

    @Test
    fun withoutCookieTheLoginCardShowsAndTheCookieIsBackedUpAndRestored() {
        startPortal().use {
            val vm = SiteResourcesViewModel(app)
            // Without a login, the view model reports no session.
            assertFalse(vm.state.value.sessionAvailable)
            var opened = false
            // The screen gets a one-off snapshot of the state rather than the flow, and inert
            // callbacks. Only the login card and onOpenLogin are checked here.
            compose.setContent {
                SiteResourcesScreen(
                    state = vm.state.value, downloaderServers = emptyList(), subPageTabs = {}, onEnsureLoaded = {},
                    onRefresh = {}, onQueryChange = {}, onClearSearch = {}, onSearch = {}, onSelectCategory = {},
                    onSaveCategoryOrder = {}, onResetCategoryOrder = {}, onPageNext = {}, onPagePrevious = {},
                    onResolvePoster = {}, onToggleSelection = {}, onToggleGroupSelection = {}, onExitSelection = {},
                    onOpenDetail = {}, onCloseDetail = {}, onOpenLogin = { opened = true }, onCloseLogin = {},
                    onLoginCookies = {}, onLogout = {}, onPushSelected = { _, _ -> }, onSinglePush = { _, _ -> },
                    onConsumeMessage = {}, onConsumePushSuccess = {}, onConsumeError = {},
                )
            }
            compose.onNodeWithText("先登录 HDSKY").assertExists()
            compose.onNodeWithText("去登录").performClick()
            assertTrue(opened)

            // The WebView login hands its cookies in; they are kept and backed up to the portal.
            vm.openLogin()
            vm.loggedIn()
            // Reading the cookie back from the portal shows that the login uploaded it.
            val cloud = runBlocking { PortalApi(app, System.getProperty("hdsky.portal.url")!!).downloadHDSkyCookie() }
            assertEquals(cookie, cloud.cookie)

            // After logout here, a uid change restores the portal's copy.
            val api = PortalApi(app, System.getProperty("hdsky.portal.url")!!)
            vm.logout()
            // The condition also requires the portal to hold no cookie, so logout clears the
            // backed-up copy as well as the session.
            vm.state.await { !it.sessionAvailable && !runBlocking { api.downloadHDSkyCookie() }.hasCookie }
            // Uploads the cookie to the portal directly, so the only copy left is the remote one.
            runBlocking { api.backupHDSkyCookie(cookie) }
            // Syncing with uid 880001 brings the session back from the portal's copy, and the list
            // loads again.
            vm.syncCookieCloud(true, 880001)
            assertTrue(vm.state.await { it.sessionAvailable && it.loaded }.items.isNotEmpty())
        }
    }

    @Test
    fun pushOneTorrentToQbittorrentAndABatchToTransmissionWithLabels() {
        val qb = TestDaemons.qbittorrent
        val tr = TestDaemons.transmission
        startPortal().use {
            val vm = SiteResourcesViewModel(app)
            val state = vm.loggedIn()
            // The third argument, "qB" or "TR", is the server name that the push messages report.
            val qbServer = DownloaderServer("q", DownloaderKind.QBITTORRENT, "qB", qb.url, qb.username, qb.password)
            val trServer = DownloaderServer("t", DownloaderKind.TRANSMISSION, "TR", tr.url, tr.username, tr.password)

            // The detail must hold a download URL before pushSelected runs. The success message
            // then reports one torrent.
            vm.openDetail(state.items.first { it.id == 10201L })
            vm.state.await { it.detail?.downloadUrl?.isNotBlank() == true }
            vm.pushSelected(qbServer, TorrentPushOptions(category = "电影", tags = "site", downloadLimitKb = "200", startPaused = true))
            assertEquals("已推送 1 个种子到 qB", vm.state.await { it.pushSuccess }.message)
            // Right after adding, qBittorrent may still be checking; then the task rests paused.
            val client = QbittorrentClient(qbServer)
            // The task is found by title prefix, because the daemon assigns its own id.
            var qbTask = runBlocking { client.snapshot() }.tasks.first { it.title.startsWith("Northern Lights 2025") }
            // Polls up to 100 times, 100 ms apart, while the raw status starts with "checking",
            // re-reading the same task by id.
            repeat(100) { if (qbTask.rawStatus.startsWith("checking")) qbTask = runBlocking { Thread.sleep(100); client.snapshot() }.tasks.first { it.id == qbTask.id } }
            assertEquals("电影", qbTask.category)
            assertEquals("site", qbTask.tags)
            // The raw status is the assertion message, so a failure shows the actual state.
            assertTrue(qbTask.rawStatus, qbTask.rawStatus.startsWith("paused"))
            // Clears pushSuccess so the next await waits for the batch's own result.
            vm.consumePushSuccess()

            // Selecting two ids of the group turns on selection mode.
            vm.toggleGroupSelection(listOf(10102L, 10103L))
            assertTrue(vm.state.value.selectionMode)
            // The upload limit "x" fails validation at once: the error is read without await, and
            // nothing is sent.
            vm.pushSelectedBatch(trServer, TorrentPushOptions(category = "tv", tags = "coast, hd", uploadLimitKb = "x"))
            assertEquals("上传限速必须是数字", vm.state.value.error)
            vm.consumeError()
            vm.pushSelectedBatch(trServer, TorrentPushOptions(category = "tv", tags = "coast, hd", startPaused = true))
            assertEquals("已推送 2 个种子到 TR", vm.state.await { it.pushSuccess }.message)
            // A successful batch push leaves selection mode.
            assertFalse(vm.state.value.selectionMode)
            val trTasks = runBlocking { TransmissionClient(trServer).snapshot() }.tasks.filter { it.title.startsWith("The Quiet Coast S01E02") }
            assertEquals(2, trTasks.size)
            // Transmission shows the category followed by the tags as one list: "tv" plus "coast,
            // hd" gives "tv, coast, hd".
            assertTrue(trTasks.all { it.tags == "tv, coast, hd" })
        }
    }

    @Test
    fun pushFailsClearlyWhenTheSiteRefusesTheCookie() {
        val qb = TestDaemons.qbittorrent
        startPortal().use {
            val vm = SiteResourcesViewModel(app)
            // The refused cookie still lets the list load, so the failure only appears when
            // pushing.
            vm.completeLogin("expired=1")
            val state = vm.state.await { it.loaded && !it.loading }
            vm.toggleSelection(state.items.last().id)
            vm.pushSelectedBatch(DownloaderServer("q", DownloaderKind.QBITTORRENT, "qB", qb.url, qb.username, qb.password), TorrentPushOptions())
            val error = vm.state.await { !it.pushing && it.error != null }.error!!
            assertTrue(error, error.contains("Cookie 可能已失效"))
            // After the failed push, the selection is still active.
            assertTrue(vm.state.value.selectionMode)
        }
    }
}
