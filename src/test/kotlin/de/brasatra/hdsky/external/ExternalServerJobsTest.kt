package de.brasatra.hdsky.external

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.external.EmbyVaultSnapshot
import de.brasatra.hdsky.data.external.EmbyVaultV1
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalEmbyError
import de.brasatra.hdsky.data.external.ExternalMediaRef
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.stubs.EmbyPlaybackStub
import de.brasatra.hdsky.stubs.AndroidKeyStoreStandIn
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.stubs.putLegacyVault
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.ui.ExternalEmbyVaultViewModel
import de.brasatra.hdsky.ui.ExternalVaultUi
import de.brasatra.hdsky.ui.screens.buildFeedRows
import java.io.File
import java.security.KeyStore
import java.time.Duration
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
 * The external-server jobs through the vault view model against the Emby stand-in served over HTTPS on loopback
 * (self-signed certificate made by keytool; the test JVM trusts it through javax.net.ssl.trustStore); the vault sync against the
 * portal stand-in over HTTPS, which serves both the portal login and the vault routes.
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
        // The address is typed without scheme or /emby; it is kept as https under /emby.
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

        // The library pages with a cursor and searches.
        runBlocking {
            val libraries = vm.media.libraries(1001L, added)
            assertTrue(libraries.map { it.title }.containsAll(listOf("电影", "剧集")))
            val movies = libraries.first { it.title == "电影" }
            val first = vm.media.page(1001L, added, movies.id, 0, 1)
            assertEquals(1, first.titles.size)
            val found = vm.media.page(1001L, added, null, 0, 48, query = "星际")
            assertTrue(found.titles.any { it.name == "星际穿越" })
        }

        // Rename, then remove; the removed server's session is gone too.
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
                // A route must answer with the server's own id; add, test, select, edit, remove.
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

                // Detail, favourite, play from the stored position.
                val title = vm.media.page(1001L, a, null, 0, 48, query = "星际").titles.first()
                val onA = viewing.item(1001L, ExternalMediaRef(a, title))
                viewing.personal(1001L, onA, true)
                assertTrue(viewing.item(1001L, ExternalMediaRef(a, title)).item.isFavorite)
                emby.data(emby.user("alice").id, title.id).positionTicks = 600_000_000L
                val playback = viewing.playback(1001L, onA, true)
                assertEquals(60_000L, playback.resumeMs)
                assertTrue(playback.source.url.startsWith("${emby.url}/emby/Videos/${title.id}/stream"))
                assertTrue(viewing.versionLabels(1001L, onA, null, true).isNotEmpty())

                // The same work on the other server, found by its provider ids.
                val onB = viewing.match(1001L, b, onA.item)
                assertNotNull(onB)
                assertEquals("星际穿越", onB!!.item.name)
                assertEquals(b.id, onB.server.id)

                // Search all servers.
                val found = listOf(a, b).flatMap { viewing.searchFeed(1001L, it, "星际") }
                assertEquals(setOf(a.id, b.id), found.map { it.server.id }.toSet())
                // Continue watching across servers holds the position stored above on server A.
                val feedA = viewing.feed(1001L, a)
                assertTrue(feedA.resume.any { it.source.item.id == title.id && it.entry.positionMs == 60_000L })
                val (resume, _, _) = buildFeedRows(listOf(feedA, viewing.feed(1001L, b)))
                assertTrue(resume.any { it.primary.source.item.id == title.id && it.primary.source.server.id == a.id })
            }
        } finally {
            second.close()
        }
    }

    @Test
    fun vaultSyncsWithTheAccountRestoresImportsTheLegacyVaultAndShowsTheConflict() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val portal = PortalStub(echo = false, ssl = tlsContext()).start()
        System.setProperty("hdsky.portal.url", portal.url)
        System.setProperty("hdsky.vault.url", portal.url)
        try {
            runBlocking { PortalApi(app).run { authStart("1001"); authVerify("1001", portal.loginCode(1001)!!) } }
            // The older client's vault, sealed with its recovery key by the app's own EmbyVaultV1.
            val key = EmbyVaultV1.newKey()
            val (serverId, session) = runBlocking { vm.emby.login(emby.url, "alice", "secret") }
            val old = ExternalEmbyAccount(EmbyVaultV1.newId(), serverId, session.userId, session.serverUrl, "旧版")
            portal.putLegacyVault(1001L, EmbyVaultV1.seal(1001L, EmbyVaultV1.decodeKey(key), EmbyVaultSnapshot(listOf(old), mapOf(old.id to session))))
            // Bound in the foreground, the vault syncs at once; the legacy backup then asks for its recovery key.
            vm.bind(1001L, true)
            assertEquals("发现旧版备份，可在原设备迁移或一次性导入", await { it.needsLegacyKey && !it.busy }.message)
            vm.importLegacy(EmbyVaultV1.newKey())
            assertEquals("恢复密钥或备份格式无效", await { !it.busy && it.message.isNotBlank() }.message)
            vm.importLegacy(key)
            val imported = await { !it.busy && it.revision == 1L }
            assertEquals(listOf("旧版") to "旧版外服连接已迁入 HDSky 账户", imported.accounts.map { it.label } to imported.message)
            assertTrue(runBlocking { vm.media.libraries(1001L, imported.accounts.single()) }.isNotEmpty())

            // A change is synced up 750 ms after it is made.
            vm.connect(emby.url, "bob", "bob-pass", "B")
            await { !it.busy && it.accounts.size == 2 }
            tick(1_000)
            assertEquals("外服连接已与 HDSky 账户同步", await { !it.busy && it.revision == 2L && !it.dirty }.message)

            // A fresh device (no local vault) restores the account's servers on its first sync.
            File(app.noBackupFilesDir, "external_emby/vault-1001.bin").delete()
            val other = ExternalEmbyVaultViewModel(app).also { it.bind(1001L, true) }
            await(other) { it.ready }
            tick(1_000)
            val restored = await(other) { !it.busy && it.revision == 2L }
            assertEquals(setOf("旧版", "B"), restored.accounts.map { it.label }.toSet())

            // The other device renames; the first one picks it up on its next 45-s tick, not before.
            val id = restored.accounts.first { it.label == "B" }.id
            other.rename(id, "客厅")
            await(other) { !it.busy && it.dirty }
            tick(1_000)
            await(other) { !it.busy && it.revision == 3L }
            assertEquals(2L, await { !it.busy }.revision)
            tick(45_000)
            assertEquals("客厅", await { !it.busy && it.revision == 3L }.accounts.first { it.id == id }.label)

            // Both change it: the first device's sync finds the account moved on and shows the conflict banner.
            // (Each change waits until its view model is idle: the 45-s tick above also synced the other device.)
            await(other) { !it.busy }
            other.rename(id, "卧室")
            await(other) { !it.busy && it.dirty }
            tick(1_000)
            await(other) { !it.busy && it.revision == 4L }
            await { !it.busy }
            vm.rename(id, "书房")
            await { !it.busy && it.dirty }
            tick(1_000)
            assertEquals("本机与账户都有变更，可确认从账户恢复", await { !it.busy && it.conflict }.message)
            vm.restore()
            val after = await { !it.busy && !it.conflict && it.revision == 4L }
            assertEquals(listOf("卧室", "已从 HDSky 账户恢复外服连接"), listOf(after.accounts.first { it.id == id }.label, after.message))
            other.unbind()
        } finally {
            portal.close()
            System.clearProperty("hdsky.portal.url")
            System.clearProperty("hdsky.vault.url")
        }
    }

    /** Lets the main looper's clock run on (the view model's delays: 750 ms debounce, 45-s loop). */
    private fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun await(model: ExternalEmbyVaultViewModel = vm, condition: (ExternalVaultUi) -> Boolean): ExternalVaultUi {
        val deadline = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = model.state.value
            if (condition(state)) return state
            Thread.sleep(20)
        }
        throw AssertionError("state not reached: ${model.state.value}")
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
