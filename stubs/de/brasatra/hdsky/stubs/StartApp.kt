package de.brasatra.hdsky.stubs

// The start (glue playing the host's part): starts the portal stand-in on a free loopback port, points the app at it
// (system property hdsky.portal.url; the other ServerSettings hosts to loopback too), launches MainActivity in Robolectric, lets the main looper run, prints the
// Compose semantics tree and writes it and a screenshot to target/start/. With -Dstart.uid=<HDSky UID> it first logs
// in through the login screen, so the main shell shows.
//   mvn -q test -Dtest=StartApp [-Dstart.uid=1001]

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.stubs.StartScreens.CODE_BUTTON
import de.brasatra.hdsky.stubs.StartScreens.LOGIN_BUTTON
import de.brasatra.hdsky.stubs.StartScreens.SHELL_TITLE
import de.brasatra.hdsky.stubs.StartScreens.loginWithUid
import de.brasatra.hdsky.stubs.StartScreens.semanticsText
import de.brasatra.hdsky.stubs.StartScreens.shows
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp-xhdpi")
class StartApp {
    private val stub = PortalStub()
    /** The user's Emby server (alice/secret; carol/carol-pass uses the portal's shared directory), with playable media. */
    private val emby = EmbyStub()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StartScreens.freshProcess()
            stub.start()
            StartScreens.pointAppAt(stub)
            emby.start()
            EmbyPlaybackStub().serve(emby)
            stub.embyServer = emby
            println("[start] Emby stand-in at ${emby.url}")
        }

        override fun after() {
            stub.close()
            emby.close()
        }
    }).around(compose)

    @Test
    fun start() {
        compose.waitUntil(20_000) { compose.shows(LOGIN_BUTTON) || compose.shows(SHELL_TITLE) }
        System.getProperty("start.uid")?.trim()?.toLongOrNull()?.let { uid -> compose.loginWithUid(stub, uid) }
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        val tree = compose.semanticsText()
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(tree)
        StartScreens.screenshot(compose.activity, File(out, "screen.png"))
        println(tree)
        println(
            "[start] ${if (compose.shows(SHELL_TITLE)) "main shell" else if (compose.shows(CODE_BUTTON)) "code step" else "login screen"}" +
                " shown; wrote ${out.path}/screen.txt and ${out.path}/screen.png",
        )
    }
}
