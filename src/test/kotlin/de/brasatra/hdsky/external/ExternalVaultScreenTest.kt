package de.brasatra.hdsky.external

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.external.EmbyVaultSnapshot
import de.brasatra.hdsky.data.external.EmbyVaultV1
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalEmbyClient
import de.brasatra.hdsky.stubs.AndroidKeyStoreStandIn
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.stubs.StartScreens.SHELL_TITLE
import de.brasatra.hdsky.stubs.StartScreens.awaitText
import de.brasatra.hdsky.stubs.StartScreens.shows
import de.brasatra.hdsky.stubs.StartScreens.tap
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.stubs.putLegacyVault
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Portal (HTTPS, UID 1001 signed in, holding a legacy vault sealed with [key]) and an HTTPS Emby stand-in. */
private class VaultRule : ExternalResource() {
    /**
     * A new key is made for each rule instance; before() seals the portal's legacy vault with it,
     * and the test types it into the form.
     */
    val key = EmbyVaultV1.newKey()
    private val portal = PortalStub(echo = false, ssl = ExternalServerJobsTest.tlsContext())
    private val emby = EmbyStub(EmbyStub.defaultLibrary(), ExternalServerJobsTest.tlsContext())

    /**
     * Both servers are started before the sign-in and the vault upload, because each of those
     * calls talks to them.
     */
    public override fun before() {
        StartScreens.freshProcess()
        AndroidKeyStoreStandIn.install()
        portal.start()
        emby.start()
        StartScreens.pointAppAt(portal)
        System.setProperty("hdsky.vault.url", portal.url)
        runBlocking {
            PortalApi(ApplicationProvider.getApplicationContext<Context>()).run { authStart("1001"); authVerify("1001", portal.loginCode(1001)!!) }
            // Logs in with the client directly, without a view model, to get the real server id
            // and session that go into the sealed snapshot.
            val (serverId, session) = ExternalEmbyClient().login(emby.url, "alice", "secret")
            val old = ExternalEmbyAccount(EmbyVaultV1.newId(), serverId, session.userId, session.serverUrl, "旧版")
            // The vault is sealed for UID 1001 with the decoded key, and its snapshot maps the
            // account id to its session.
            portal.putLegacyVault(1001L, EmbyVaultV1.seal(1001L, EmbyVaultV1.decodeKey(key), EmbyVaultSnapshot(listOf(old), mapOf(old.id to session))))
        }
    }

    public override fun after() {
        emby.close()
        portal.close()
        // Clears the four URL properties so that later tests in the same JVM do not inherit them.
        listOf("hdsky.portal.url", "hdsky.vault.url", "hdsky.updates.url", "hdsky.discindex.url").forEach(System::clearProperty)
    }
}

// No size qualifier: with one, a text field inside a dialog never gets idle (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class ExternalVaultScreenTest {
    /**
     * FORM is the form's text; whether it shows tells the waits below whether the import form is
     * open.
     */
    private companion object { const val FORM = "导入旧版备份并替换本机连接" }
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer vault rule runs before() ahead of the activity launch and after() once the
     * activity is done.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(compose)

    /** Waits with the main looper's clock running on (the vault's 750 ms debounce), for an enabled [text]. */
    private fun awaitEnabled(text: String) = compose.waitUntil(40_000) {
        // Each poll moves the clock 200 ms, so the 750 ms debounce passes within four polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun profileOpensTheVaultWhichImportsTheLegacyBackupWithItsRecoveryKey() {
        compose.awaitText(SHELL_TITLE, 40_000)
        // Matching on the Tab role skips other nodes that carry the same text.
        compose.onNode(hasText("我的") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText("播放", 40_000)
        compose.onAllNodes(hasText("播放") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Tries each scrollable list in turn until the entry shows; runCatching skips lists that
        // don't hold it.
        for (index in 0 until lists.fetchSemanticsNodes().size) {
            if (compose.shows("外部 Emby 片库")) break
            runCatching { lists[index].performScrollToNode(hasText("外部 Emby 片库")) }
        }
        compose.awaitText("外部 Emby 片库", 40_000)
        compose.tap("外部 Emby 片库")
        compose.awaitText("外部 Emby 服务器", 40_000)
        // The first sync in the foreground finds the legacy backup and offers its import.
        awaitEnabled("导入旧版备份")
        compose.awaitText("发现旧版备份，可在原设备迁移或一次性导入", 40_000)
        compose.waitUntil(40_000) {
            // Taps only while the form is closed and the button is enabled, so later polls don't
            // tap again; the wait ends once the form shows.
            if (!compose.shows(FORM) && compose.onAllNodes(hasText("导入旧版备份") and isEnabled()).fetchSemanticsNodes().isNotEmpty()) compose.tap("导入旧版备份")
            compose.shows(FORM)
        }
        compose.onNode(hasSetTextAction() and hasText("旧版恢复密钥")).performTextInput(vault.key)
        // Confirms only while the vault is idle (its button behind the form is enabled): the view model drops an
        // import that meets a running sync, and the form then stays open for another try.
        compose.waitUntil(40_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // The wait ends when the legacy server's label 旧版 shows and the form has closed.
            if (compose.shows(FORM) && compose.onAllNodes(hasText("导入旧版备份") and isEnabled()).fetchSemanticsNodes().isNotEmpty()) compose.tap("确认")
            compose.shows("旧版") && !compose.shows(FORM)
        }
        // Imported: the legacy server is listed and the import is no longer offered.
        assertFalse(compose.shows("导入旧版备份"))
    }
}
