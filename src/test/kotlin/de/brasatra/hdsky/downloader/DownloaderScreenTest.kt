/*
 * Drives DownloaderHomeScreen from a live DownloaderViewModel against the test qBittorrent daemon.
 * It walks from the empty state through the add-server form and adding the server. It then waits
 * for the card to show the daemon's version, online status and stats, and finally toggles
 * analytics to reveal the trend chart.
 */
package de.brasatra.hdsky.downloader

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.ui.DownloaderViewModel
import de.brasatra.hdsky.ui.screens.DownloaderHomeScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The downloader home page drawn from the view model's state, against a real qbittorrent-nox. */
@RunWith(RobolectricTestRunner::class)
class DownloaderScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun homeCardShowsOnlineServerWithVersionAndStatsAndTogglesAnalytics() {
        val qb = TestDaemons.qbittorrent
        val vm = DownloaderViewModel(app)
        // The state is collected, so the screen recomposes on every view model update. The
        // callbacks are the view model's own methods, so clicks change real state.
        compose.setContent {
            val state by vm.state.collectAsState()
            DownloaderHomeScreen(state, vm::refresh, vm::toggleAnalytics, vm::openCloudDownloaderManager, vm::openAddServer, vm::openDetail, vm::deleteServer)
        }
        compose.onNodeWithText("还没有下载器").assertExists()
        compose.onNodeWithText("添加服务器").performClick()
        // The click reaches openAddServer through the screen, which sets this flag.
        assertTrue(vm.state.value.addServerVisible)
        vm.addServer(DownloaderKind.QBITTORRENT, "NAS", qb.url, qb.username, qb.password, "", false)
        // Allows up to 30 seconds, because the card shows the version only after the daemon has
        // answered.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("v4.5.2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("在线").assertExists()
        compose.onNodeWithText("种子总数").assertExists()
        compose.onNodeWithText("默认").assertExists()
        // The analytics toggle is found by its content description, and the sampling caption
        // appears only once it is on.
        compose.onNodeWithContentDescription("实时统计").performClick()
        compose.onNodeWithText("速度趋势 · 每 3 秒采样").assertExists()
    }
}
