package de.brasatra.hdsky.stubs

// Glue for the start and the tests (plays the user's hands and eyes, nothing of the app): waits for the login screen
// or the main shell, logs in with a UID through the login screen using the code the portal stand-in "sent", prints
// the Compose semantics tree and takes a screenshot of the activity's window (PixelCopy; needs NATIVE graphics).

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

object StartScreens {
    /** Texts the app shows on its login screen (UID step) and in the main shell's home header. */
    const val LOGIN_BUTTON = "发送站内信验证码"
    const val CODE_BUTTON = "登录社区"
    const val SHELL_TITLE = "社区大厅"

    /**
     * A real start is a new process. In one test JVM, lifecycle's AndroidViewModelFactory keeps the first test's
     * Application in a static, so every later AndroidViewModel would get that stale Application (and its
     * preferences, e.g. the portal session cookie). Dropping it gives each launch the current Application.
     */
    fun freshProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Points every server base URL of the app (data/ServerSettings) at loopback: the portal at the stand-in, the
     * other hosts at the same port unless a stand-in of theirs already set them, so no run reaches a placeholder host.
     */
    fun pointAppAt(stub: PortalStub) {
        System.setProperty("hdsky.portal.url", stub.url)
        listOf("hdsky.updates.url", "hdsky.vault.url", "hdsky.discindex.url", "hdsky.site.url").forEach { key ->
            if (System.getProperty(key).isNullOrBlank() || !System.getProperty(key).contains("127.0.0.1")) System.setProperty(key, stub.url)
        }
    }

    fun AndroidComposeTestRule<*, *>.shows(text: String): Boolean =
        onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun AndroidComposeTestRule<*, *>.awaitText(text: String, timeoutMs: Long = 20_000) =
        waitUntil(timeoutMs) { shows(text) }

    /** Clicks through the node's click action (a snackbar over the button can't swallow it). */
    fun AndroidComposeTestRule<*, *>.tap(text: String) {
        onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Types the UID, asks for the code, types what the stand-in sent and waits for the main shell. */
    fun AndroidComposeTestRule<*, *>.loginWithUid(stub: PortalStub, uid: Long) {
        awaitText(LOGIN_BUTTON)
        onNode(hasSetTextAction()).performTextInput(uid.toString())
        tap(LOGIN_BUTTON)
        awaitText(CODE_BUTTON)
        val code = stub.loginCode(uid) ?: error("the portal stand-in sent no code to UID $uid")
        onNode(hasSetTextAction()).performTextInput(code)
        tap(CODE_BUTTON)
        awaitText(SHELL_TITLE)
    }

    fun AndroidComposeTestRule<*, *>.semanticsText(): String = onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE)

    /** Copies the activity's window into a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
