package de.brasatra.hdsky.core

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.stubs.loginCode
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import de.brasatra.hdsky.ui.NavigationStyle
import de.brasatra.hdsky.ui.ShellPreferenceStore
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/**
 * The portal stand-in, the app pointed at it. [uid] is the test's user; with [savedSession] an earlier run of the
 * app already signed in and saved the session cookie (view-model tests), else the test signs in through the screen.
 */
class CorePortalRule(private val uid: Long? = null, private val savedSession: Boolean = true) : ExternalResource() {
    val stub = PortalStub()

    val account get() = stub.accountForUid(uid ?: error("no user"))

    public override fun before() {
        stub.start()
        StartScreens.pointAppAt(stub)
        // Process-wide preference caches outlive a test: no session cookie of an earlier test's stand-in, bottom bar.
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("hdsky_portal_session", Context.MODE_PRIVATE).edit().clear().commit()
        ShellPreferenceStore.get(context).navigation(NavigationStyle.BOTTOM)
        uid?.takeIf { savedSession }?.let { uid ->
            val api = PortalApi(ApplicationProvider.getApplicationContext<Context>())
            runBlocking {
                api.authStart(uid.toString())
                api.authVerify(uid.toString(), stub.loginCode(uid)!!)
            }
        }
    }

    public override fun after() = stub.close()
}

/** Waits for [text], letting the main looper's and Compose's clocks run so the app's delays (polling, animations) pass. */
fun AndroidComposeTestRule<*, *>.await(text: String, timeoutMs: Long = 30_000) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
        if (System.nanoTime() > end) {
            println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            error("\"$text\" not shown within $timeoutMs ms")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}

fun AndroidComposeTestRule<*, *>.click(text: String) {
    await(text)
    onAllNodesWithText(text).onFirst().performClick()
    waitForIdle()
}

fun AndroidComposeTestRule<*, *>.scrollClick(text: String) {
    await(text)
    onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    waitForIdle()
}
