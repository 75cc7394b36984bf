/*
 * Renders EmbyScreen in a Compose test rule, bound to a real EmbyViewModel, and walks one user
 * path: the error for a blank form, login, the routes dialog, a library grid, a movie detail and
 * back. Text waits search the unmerged semantics tree for substrings, and state waits check the
 * model directly. Both kinds of wait idle the Robolectric main looper on each poll, since the
 * model resumes there after its network calls. The portal starts in @Before, and both servers
 * close after the test.
 */
package de.brasatra.hdsky.emby

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.screens.EmbyScreen
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The WATCH tab's Emby screen driven through Compose: login card, home rows, library grid, detail, routes dialog. */
@RunWith(RobolectricTestRunner::class)
class EmbyScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val portal = PortalStub()
    private val emby = EmbyStub().start()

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

    /**
     * Polls for up to 20 s for a node whose text contains text. The unmerged tree also exposes
     * text held inside merged buttons and cards.
     */
    private fun await(text: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Rewraps the timeout so that the failure shows the model's whole state next to what was
     * awaited.
     */
    private fun awaitState(model: EmbyViewModel, what: String, done: (de.brasatra.hdsky.model.EmbyUiState) -> Boolean) = try {
        compose.waitUntil(20_000) {
            // The view model resumes on the main looper after its network calls.
            shadowOf(Looper.getMainLooper()).idle()
            done(model.state.value)
        }
    } catch (error: Throwable) {
        throw AssertionError("timed out waiting for $what; state=${model.state.value}", error)
    }

    @Test
    fun loginHomeLibraryDetailAndRoutes() {
        val model = EmbyViewModel(compose.activity.application)
        compose.setContent {
            // The screen gets state collected from the model, so each state change recomposes it.
            val state by model.state.collectAsState()
            EmbyScreen(state = state, viewModel = model)
        }
        // The login card, an error for the blank form, then the login.
        compose.onAllNodes(hasText("登录") and hasClickAction()).onFirst().performClick()
        await("请输入 Emby 服务器地址")
        // Each field is found by its label together with a set-text action.
        compose.onNode(hasSetTextAction() and hasText("服务器地址")).performTextInput(emby.url)
        compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput("alice")
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret")
        compose.onAllNodes(hasText("登录") and hasClickAction()).onFirst().performClick()
        // The home page with its library rows.
        awaitState(model, "home rows") { s -> s.loggedIn && s.librarySections.any { it.items.isNotEmpty() } }
        // The routes dialog from the toolbar.
        compose.onAllNodes(hasText("线路") and hasClickAction()).onFirst().performClick()
        await("已保存服务器")
        compose.onNodeWithText("关闭").performClick()
        // The first scrollable node is the home list, and the library row has to be scrolled into
        // view before it can be clicked.
        val list = compose.onAllNodes(hasScrollAction()).onFirst()
        list.performScrollToNode(hasText("电影 · HDSky"))
        // A library grid.
        compose.onAllNodes(hasText("电影 · HDSky") and hasClickAction()).onFirst().performClick()
        // Waits for a substring of the grid's match count line.
        await("部匹配内容")
        // A movie detail with its play button.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("盗梦空间"))
        compose.onAllNodes(hasText("盗梦空间") and hasClickAction()).onFirst().performClick()
        await("立即观看")
        compose.onNodeWithText("返回").performClick()
        // 返回 has to close the detail in state as well as on screen.
        awaitState(model, "detail closed") { it.detailItem == null }
    }
}
