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

/** The portal stand-in, the app pointed at it; with [loggedInUid] an earlier run already saved a session cookie. */
class CorePortalRule(private val loggedInUid: Long? = null) : ExternalResource() {
    val stub = PortalStub()

    val account get() = stub.accountForUid(loggedInUid ?: error("no login"))

    public override fun before() {
        stub.start()
        StartScreens.pointAppAt(stub)
        loggedInUid?.let { uid ->
            val api = PortalApi(ApplicationProvider.getApplicationContext<Context>())
            runBlocking {
                api.authStart(uid.toString())
                api.authVerify(uid.toString(), stub.loginCode(uid)!!)
            }
        }
    }

    public override fun after() = stub.close()
}

fun AndroidComposeTestRule<*, *>.await(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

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
