/*
 * Robolectric Compose tests that drive MainActivity through the 影音 tab of the bottom bar against
 * local portal and Emby servers. HubRule is chained outside the compose rule, so its setup
 * finishes before the activity is created and its teardown runs after the activity is gone. During
 * setup it resets process and preference state, starts both servers with music data and signs the
 * app in to the portal. The first test signs in to the music library and walks the player queue,
 * settings and logout. The second starts with the music room off and turns it on from the profile
 * page.
 */
package de.brasatra.hdsky.music

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.stubs.EmbyMusicStub
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.stubs.StartScreens.SHELL_TITLE
import de.brasatra.hdsky.stubs.StartScreens.awaitText
import de.brasatra.hdsky.stubs.StartScreens.shows
import de.brasatra.hdsky.stubs.StartScreens.tap
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.ui.loadEmbyMusicLibraryEnabled
import de.brasatra.hdsky.ui.saveEmbyMusicLibraryEnabled
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Portal (signed in as UID 1301) and Emby stand-ins with music; the music room switched [musicRoom] before start. */
private class HubRule(private val musicRoom: Boolean) : ExternalResource() {
    /**
     * The servers are public so the tests can type the Emby server's url into the login form.
     */
    val portal = PortalStub()
    val emby = EmbyStub()

    /**
     * Order matters: the process reset comes first, and the music data is installed only after the
     * Emby server has started. The portal sign-in runs last, once the app points at the portal, so
     * the activity created afterwards starts signed in.
     */
    public override fun before() {
        StartScreens.freshProcess()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Clears the "emby_music_session" preferences with a blocking commit, so no music login
        // from an earlier test reaches the next activity.
        context.getSharedPreferences("emby_music_session", Context.MODE_PRIVATE).edit().clear().commit()
        saveEmbyMusicLibraryEnabled(context, musicRoom)
        portal.start()
        emby.start()
        EmbyMusicStub(emby).install()
        StartScreens.pointAppAt(portal)
        val api = PortalApi(context)
        runBlocking {
            api.authStart("1301")
            // The login code is read back from the portal after authStart. The `!!` fails the
            // setup if the portal recorded no code for UID 1301.
            api.authVerify("1301", portal.loginCode(1301)!!)
        }
    }

    /**
     * Runs after the compose rule has closed the activity, because of the rule chain.
     */
    public override fun after() {
        emby.close()
        portal.close()
    }
}

/** Clicks the bottom-bar tab [label] (the home page has buttons with the same text). */
private fun AndroidComposeTestRule<*, *>.tab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performSemanticsAction(SemanticsActions.OnClick)

/**
 * The qualifiers give a 400 by 840 dp portrait screen for both test classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h840dp")
class MediaRoomHubTest {
    private val hub = HubRule(musicRoom = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    // With hub as the outer rule, HubRule.before runs before the activity launches.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    // Matches a text field by its label, and only if a sibling carries the text 音乐服务器地址. This
    // keeps the lookup inside the music login group when a field with the same label exists
    // elsewhere on the page.
    private fun musicField(label: String) =
        compose.onNode(hasSetTextAction() and hasText(label) and hasAnySibling(hasText("音乐服务器地址")), useUnmergedTree = false)

    @Test
    fun roomShowsLoginCardsMusicLoginOpensMusicPageAndLogoutReturns() {
        compose.awaitText(SHELL_TITLE)
        compose.tab("影音")
        compose.awaitText("HDSky 影音室")
        assertTrue(compose.shows("为影视和音乐分别连接 Emby"))
        assertTrue(compose.shows("Emby 影视库"))
        // The server address field is matched by its own label alone, and it receives the Emby
        // server's url.
        compose.onNode(hasSetTextAction() and hasText("音乐服务器地址")).performTextInput(hub.emby.url)
        musicField("用户名").performTextInput("alice")
        musicField("密码").performTextInput("secret")
        compose.tap("登录音乐库")
        compose.awaitText("音乐已连接")
        // 第三首 is a song from the installed music data, so seeing it shows that the library loaded
        // after login.
        compose.awaitText("第三首")
        assertTrue(compose.shows("音乐账号：alice"))
        compose.tap("第三首")
        compose.tap("进入音乐")
        compose.awaitText("离线下载")
        compose.awaitText("音乐")
        // The mini bar's queue icon opens the queue: its rows, settings and back to it, seek, clear, back.
        compose.onNodeWithContentDescription("播放队列").performSemanticsAction(SemanticsActions.OnClick)
        // 快退 appears only once the queue page is open, so it serves as the sign that the tap
        // worked.
        compose.awaitText("快退")
        assertTrue(compose.shows("第一首") && compose.shows("第二首") && compose.shows("第三首"))
        compose.tap("快进")
        compose.tap("设置")
        compose.awaitText("退出音乐库")
        compose.onNodeWithContentDescription("返回").performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText("快退")
        compose.tap("清空")
        // Clearing the queue replaces the rows with the empty-queue text.
        compose.awaitText("还没有播放队列。打开歌曲详情后可以播放或加入队列。")
        compose.onNodeWithContentDescription("返回").performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText("离线下载")
        compose.tap("设置")
        compose.awaitText("退出音乐库")
        // Logging out shows the login button again, and the connected label must be gone.
        compose.tap("退出音乐库")
        compose.awaitText("登录音乐库")
        assertFalse(compose.shows("音乐已连接"))
    }
}

/**
 * Same setup, but the music room preference is saved as false before the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h840dp")
class MediaRoomProfileSwitchTest {
    private val hub = HubRule(musicRoom = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun profileSwitchTurnsWatchTabIntoMediaRoom() {
        compose.awaitText(SHELL_TITLE)
        compose.tab("影音")
        // waitForIdle is needed before the negative check, because awaitText can only wait for
        // text to appear, not prove it is absent.
        compose.waitForIdle()
        assertFalse(compose.shows("HDSky 影音室"))
        compose.tab("我的")
        compose.awaitText("播放")
        // The row is in the profile's "播放" category.
        compose.onAllNodes(hasText("播放") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // The row sits further down the profile list: scroll a list until it is composed.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Tries each scrollable list in turn and stops once the row is composed. runCatching skips
        // lists that cannot scroll to the row.
        for (index in 0 until lists.fetchSemanticsNodes().size) {
            if (compose.shows("影音页只显示视频")) break
            runCatching { lists[index].performScrollToNode(hasText("影音页只显示视频")) }
        }
        compose.awaitText("影音页只显示视频")
        compose.onNode(isToggleable() and hasAnySibling(hasText("Emby 音乐库")), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.OnClick) // the bottom bar may cover the row after the scroll
        compose.awaitText("影音页显示音乐库")
        // The switch must also be persisted, not only relabelled on screen.
        assertTrue(loadEmbyMusicLibraryEnabled(ApplicationProvider.getApplicationContext()))
        compose.tab("影音")
        compose.awaitText("HDSky 影音室")
    }
}
