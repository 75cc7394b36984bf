package de.brasatra.hdsky.external

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.external.ExternalEmbyError
import de.brasatra.hdsky.data.external.ExternalMediaRef
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.stubs.EmbyPlaybackStub
import de.brasatra.hdsky.stubs.AndroidKeyStoreStandIn
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.ui.ExternalEmbyVaultViewModel
import de.brasatra.hdsky.ui.ExternalVaultUi
import de.brasatra.hdsky.ui.screens.buildFeedRows
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Issue 14 jobs 1, 2, 4-9 through the vault view model against the Emby stand-in served over HTTPS on loopback
 * (self-signed certificate made by keytool; the test JVM trusts it through javax.net.ssl.trustStore).
 */
@RunWith(RobolectricTestRunner::class)
class ExternalServerJobsTest {
    private lateinit var emby: EmbyStub
    private lateinit var vm: ExternalEmbyVaultViewModel

    @Before
    fun setUp() {
        StartScreens.freshProcess()
        AndroidKeyStoreStandIn.install()
        emby = EmbyStub(EmbyStub.defaultLibrary(), tlsContext()).start()
        vm = ExternalEmbyVaultViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.bind(1001L, false)
        await { it.ready }
    }

    @After
    fun tearDown() = emby.close()

    @Test
    fun addRenameRemoveAndBrowseAnExternalServer() {
        // Job 1: the address is typed without scheme or /emby; it is kept as https under /emby.
        vm.connect(emby.url.removePrefix("https://"), "alice", "secret", "家里")
        val added = await { it.accounts.isNotEmpty() && !it.busy }.accounts.single()
        assertEquals("${emby.url}/emby", added.address)
        assertEquals(emby.serverId, added.serverId)
        assertEquals("家里", added.label)
        // Reconnecting the same server and user updates the entry instead of adding one.
        vm.connect(emby.url, "alice", "secret", "", added.id)
        assertEquals(listOf(added.id), await { !it.busy }.accounts.map { it.id })
        // A wrong password adds nothing and shows a message.
        vm.connect(emby.url, "alice", "wrong", "x")
        val failed = await { !it.busy && it.message.isNotBlank() }
        assertEquals(1, failed.accounts.size)

        // Job 7: the library pages with a cursor and searches.
        runBlocking {
            val libraries = vm.media.libraries(1001L, added)
            assertTrue(libraries.map { it.title }.containsAll(listOf("电影", "剧集")))
            val movies = libraries.first { it.title == "电影" }
            val first = vm.media.page(1001L, added, movies.id, 0, 1)
            assertEquals(1, first.titles.size)
            val found = vm.media.page(1001L, added, null, 0, 48, query = "星际")
            assertTrue(found.titles.any { it.name == "星际穿越" })
        }

        // Job 2: rename, then remove; the removed server's session is gone too.
        vm.rename(added.id, "客厅")
        assertEquals("客厅", await { !it.busy && it.accounts.single().label == "客厅" }.accounts.single().label)
        vm.remove(added.id)
        await { !it.busy && it.accounts.isEmpty() }
        val lost = runCatching { runBlocking { vm.media.libraries(1001L, added) } }.exceptionOrNull()
        assertEquals(401, (lost as ExternalEmbyError).status)
    }

    @Test
    fun routesMediaPageAndTheSameWorkOnASecondServer() {
        // A second stand-in instance with its own server id plays a second external server.
        val second = EmbyStub(EmbyStub.defaultLibrary().apply { getJSONObject("server").put("id", "second-server") }, tlsContext()).start()
        EmbyPlaybackStub().serve(emby)
        try {
            vm.connect(emby.url, "alice", "secret", "A")
            val a = await { it.accounts.size == 1 && !it.busy }.accounts.single()
            vm.connect(second.url, "bob", "bob-pass", "B")
            val b = await { it.accounts.size == 2 && !it.busy }.accounts.first { it.label == "B" }
            val routes = ExternalRouteStore(ApplicationProvider.getApplicationContext<Application>())
            val viewing = ExternalViewing(vm.media, routes) { null }
            runBlocking {
                // Job 4: a route must answer with the server's own id; add, test, select, edit, remove.
                assertEquals("该地址不属于此 Emby 服务器", runCatching { viewing.validateRoute(1001L, a, second.url) }.exceptionOrNull()?.message)
                val alt = emby.url.replace("127.0.0.1", "localhost")
                viewing.validateRoute(1001L, a, alt)
                routes.save(1001L, a, null, "备用", alt)
                val route = routes.routes(1001L, a).last()
                assertEquals("$alt/emby", route.url)
                assertTrue(viewing.testRoute(1001L, a, route).latencyMs >= 1)
                routes.select(1001L, a, route.id)
                routes.save(1001L, a, route.id, "改名", alt)
                assertEquals(route.id to "改名", routes.active(1001L, a)?.let { it.id to it.name })
                routes.remove(1001L, a, route.id)
                assertEquals("primary", routes.active(1001L, a)?.id)

                // Job 8: detail, favourite, play from the stored position.
                val title = vm.media.page(1001L, a, null, 0, 48, query = "星际").titles.first()
                val onA = viewing.item(1001L, ExternalMediaRef(a, title))
                viewing.personal(1001L, onA, true)
                assertTrue(viewing.item(1001L, ExternalMediaRef(a, title)).item.isFavorite)
                emby.data(emby.user("alice").id, title.id).positionTicks = 600_000_000L
                val playback = viewing.playback(1001L, onA, true)
                assertEquals(60_000L, playback.resumeMs)
                assertTrue(playback.source.url.startsWith("${emby.url}/emby/Videos/${title.id}/stream"))
                assertTrue(viewing.versionLabels(1001L, onA, null, true).isNotEmpty())

                // Job 9: the same work on the other server, found by its provider ids.
                val onB = viewing.match(1001L, b, onA.item)
                assertNotNull(onB)
                assertEquals("星际穿越", onB!!.item.name)
                assertEquals(b.id, onB.server.id)

                // Job 6: search all servers.
                val found = listOf(a, b).flatMap { viewing.searchFeed(1001L, it, "星际") }
                assertEquals(setOf(a.id, b.id), found.map { it.server.id }.toSet())
                // Job 5: continue watching across servers holds the position stored above on server A.
                val feedA = viewing.feed(1001L, a)
                assertTrue(feedA.resume.any { it.source.item.id == title.id && it.entry.positionMs == 60_000L })
                val (resume, _, _) = buildFeedRows(listOf(feedA, viewing.feed(1001L, b)))
                assertTrue(resume.any { it.primary.source.item.id == title.id && it.primary.source.server.id == a.id })
            }
        } finally {
            second.close()
        }
    }

    private fun await(condition: (ExternalVaultUi) -> Boolean): ExternalVaultUi {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.state.value
            if (condition(state)) return state
            Thread.sleep(20)
        }
        throw AssertionError("state not reached: ${vm.state.value}")
    }

    companion object {
        /** A self-signed loopback certificate (keytool), served by the stand-in and trusted by this JVM. */
        private val store: File by lazy {
            val file = File.createTempFile("emby-tls", ".p12").also { it.delete(); it.deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "emby", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                .redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            file
        }

        fun tlsContext(): SSLContext {
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }
    }
}
