package de.brasatra.hdsky.external

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.stubs.AndroidKeyStoreStandIn
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.ui.ExternalEmbyVaultViewModel
import de.brasatra.hdsky.ui.screens.ExternalShelves
import de.brasatra.hdsky.ui.screens.UnifiedWatchLibraries
import de.brasatra.hdsky.ui.screens.rememberUnifiedWatchLibraries
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The unified library layout (built-in + external libraries) kept locally and in the portal's library order. */
@RunWith(RobolectricTestRunner::class)
class ExternalLibraryLayoutTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val portal = PortalStub(echo = false)
    private val emby = EmbyStub(EmbyStub.defaultLibrary(), ExternalServerJobsTest.tlsContext())
    private var libraries: UnifiedWatchLibraries? = null

    @Before
    fun setUp() {
        StartScreens.freshProcess()
        AndroidKeyStoreStandIn.install()
        portal.start()
        emby.start()
        StartScreens.pointAppAt(portal)
        runBlocking { PortalApi(app).run { authStart("1001"); authVerify("1001", portal.loginCode(1001)!!) } }
    }

    @After
    fun tearDown() {
        emby.close()
        portal.close()
        listOf("hdsky.portal.url", "hdsky.vault.url", "hdsky.updates.url", "hdsky.discindex.url").forEach(System::clearProperty)
    }

    @Test
    fun layoutIsKeptReachesThePortalAndIsRestoredOnAFreshDevice() {
        val vm = ExternalEmbyVaultViewModel(app).also { it.bind(1001L, false) }
        await { vm.state.value.ready }
        vm.connect(emby.url, "alice", "secret", "家里")
        await { vm.state.value.accounts.isNotEmpty() && !vm.state.value.busy }
        val shelves = ExternalShelves(vm.state.value, vm.media, ExternalRouteStore(app)) {}
        val native = listOf(EmbyLibrarySetting(EmbyLibrary("hdsky:recent-added", "最近添加")), EmbyLibrarySetting(EmbyLibrary("lib-movies", "电影")))
        // As PortalMainShell composes it; a new generation is a fresh composition (a new start of the shell).
        val generation = mutableIntStateOf(0)
        compose.setContent { key(generation.intValue) { libraries = rememberUnifiedWatchLibraries(1001L, native, "HDSky", shelves) } }
        await { layout().any { it.first == "剧集 · 家里" } }
        val ids = libraries!!.settings.associate { it.library.name to it.library.id }

        // The external 电影 moves above the built-in one; the built-in recently-added row is hidden.
        libraries!!.move(ids.getValue("电影 · 家里"), -1)
        compose.waitForIdle()
        libraries!!.visibility(ids.getValue("最近添加 · HDSky"), false)
        val expected = listOf("最近添加 · HDSky" to false, "最近添加 · 家里" to true, "电影 · 家里" to true, "电影 · HDSky" to true) +
            listOf("4K电影 · 家里", "剧集 · 家里").map { it to true }
        await { layout() == expected }

        // It reaches the portal's library order under the same ids.
        val cloud = expected.map { (name, visible) -> ids.getValue(name) to visible }
        await { portalOrder() == cloud }

        // A fresh device (layout preferences cleared) restores it from the portal.
        app.getSharedPreferences("multi-server-library-layout", Context.MODE_PRIVATE).edit().clear().commit()
        generation.intValue++
        await { layout() == expected }

        // It is kept: with the portal gone, a fresh composition reads it back from the device alone.
        portal.close()
        generation.intValue++
        await { layout() == expected }
    }

    private fun layout() = libraries?.settings.orEmpty().map { it.library.name to it.visible }

    private fun portalOrder(): List<Pair<String, Boolean>> {
        val entries = runBlocking { PortalApi(app).get("/api/portal/media-library-order") as JSONObject }.getJSONArray("entries")
        return List(entries.length()) { entries.getJSONObject(it).let { e -> e.getString("id") to e.getBoolean("visible") } }
    }

    /** Waits up to 40 s, letting the main looper run inside the wait (discovery and sync resume there). */
    private fun await(condition: () -> Boolean) = compose.waitUntil(40_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}
