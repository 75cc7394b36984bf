/*
 * Runs MainActivity through a Compose rule. The RuleChain keeps the portal rule outermost, so the
 * stub and the saved sign-in exist before the activity starts. A long press on the home bubble
 * sends the task to the back and records a start intent for MiniAppOverlayService. The test then
 * starts that service itself with Robolectric and finds its overlay window through the shadow
 * WindowManager. Lifecycle changes are made through the activity scenario. inWindow tells the
 * overlay's nodes apart from the activity's nodes, which can show the same texts.
 */
package de.brasatra.hdsky.core

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.MiniAppOverlayService
import de.brasatra.hdsky.stubs.StartScreens.SHELL_TITLE
import de.brasatra.hdsky.ui.PortalForegroundStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The system overlay mini app: the long-press "minimize" from the home bubble, the overlay window, the return. */
@RunWith(RobolectricTestRunner::class)
class MiniAppOverlayTest {
    private val portal = CorePortalRule(uid = 3001)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(portal).around(compose)

    /**
     * Each poll advances the main looper by 100 ms of virtual time, so delayed work runs.
     * compose.waitUntil gives up after 40 s.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        compose.waitUntil(what, 40_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    }

    /** Starts the service from the intent the app sent, as the system would; returns it and its overlay window. */
    private fun startOverlay(intent: Intent): Pair<ServiceController<MiniAppOverlayService>, View> {
        // Robolectric only records the intents the app sends, so the service is created and given
        // one start command (flags 0, startId 1) here.
        val service = Robolectric.buildService(MiniAppOverlayService::class.java, intent).create().startCommand(0, 1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
        // single requires exactly one window of the application-overlay type; none, or more than
        // one, fails the test.
        val overlay = windows.views.single {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        assertTrue(overlay is ComposeView)
        return service to overlay
    }

    /**
     * Matches nodes whose Compose root view sits directly inside the given overlay view.
     */
    private fun inWindow(view: View) =
        SemanticsMatcher("in the overlay window") { (it.root as? ViewRootForTest)?.view?.parent === view }

    @Test
    fun longPressMinimizesToOverlayWithGamesAndChatAndReturnStopsIt() {
        // Clears the saved mini-app state, so a section remembered by an earlier run cannot decide
        // what the overlay shows first.
        compose.activity.getSharedPreferences("mini_app", Context.MODE_PRIVATE).edit().clear().commit()
        // Grants the overlay permission the minimize action needs.
        ShadowSettings.setCanDrawOverlays(true)
        compose.await(SHELL_TITLE, 40_000)
        waitFor("home bubble") { compose.onAllNodesWithText("HD").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("HD").onFirst().performTouchInput { longClick() }
        waitFor("task moved back") { shadowOf(compose.activity).isTaskMovedToBack }
        val app = shadowOf(compose.activity.application)
        // Takes queued start intents one by one until the overlay service's intent turns up;
        // earlier ones are consumed and dropped.
        val started = generateSequence { app.nextStartedService }
            .first { it.component?.className == MiniAppOverlayService::class.java.name }
        // CREATED leaves the activity stopped, as it would be once moved to the back.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

        // Over other apps: the mini app's games, then its chat; the portal pollers keep running for it.
        val (service, overlay) = startOverlay(started)
        compose.await("HDSky 小程序", 40_000)
        compose.await("娱乐大厅", 40_000)
        assertTrue(PortalForegroundStore.active.value)
        val chatTab = hasText("聊天") and hasClickAction() and inWindow(overlay)
        waitFor("overlay chat tab") { compose.onAllNodes(chatTab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(chatTab).performClick()
        compose.await("打开完整页面", 40_000)
        compose.await(" 发言", 40_000)

        // Back in the app: the overlay started by minimizing is stopped.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Resuming the activity asks for the service to stop. Robolectric records the request but
        // does not tear the service down, so the test destroys it next.
        assertEquals(MiniAppOverlayService::class.java.name, app.nextStoppedService?.component?.className)
        service.destroy()
        waitFor("overlay removed") { !overlay.isAttachedToWindow }

        // The next overlay opens at the section last shown.
        val (again, second) = startOverlay(started)
        waitFor("chat section restored") {
            compose.onAllNodes(hasText("打开完整页面") and inWindow(second)).fetchSemanticsNodes().isNotEmpty()
        }
        again.destroy()
    }
}
