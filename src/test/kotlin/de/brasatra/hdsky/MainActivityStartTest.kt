/*
 * Drives MainActivity under Robolectric against a local PortalStub server in three test classes.
 * PortalStubRule resets process state, starts the server and points the app at it before the
 * activity exists, which is why RuleChain wraps the compose rule inside it. Given a uid, the rule
 * also logs in through PortalApi, so a session cookie is already stored when the activity starts.
 * The start tests walk the login form, and the restore test expects the main shell at once. The
 * notification test builds the activity by hand and reads the PortalViewModel state that onCreate
 * derived from intent extras.
 */
package de.brasatra.hdsky

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.NotificationRoute
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.StartScreens
import de.brasatra.hdsky.stubs.StartScreens.CODE_BUTTON
import de.brasatra.hdsky.stubs.StartScreens.LOGIN_BUTTON
import de.brasatra.hdsky.stubs.StartScreens.SHELL_TITLE
import de.brasatra.hdsky.stubs.StartScreens.awaitText
import de.brasatra.hdsky.stubs.StartScreens.loginWithUid
import de.brasatra.hdsky.stubs.StartScreens.shows
import de.brasatra.hdsky.stubs.StartScreens.tap
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.ui.PortalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts the portal stand-in and points the app at it; with [loggedInUid] a session cookie is saved first. */
private class PortalStubRule(private val loggedInUid: Long? = null) : ExternalResource() {
    /**
     * Created with the rule so tests reach it through portal.stub; it is started only in before
     * and closed only in after.
     */
    val stub = PortalStub()

    public override fun before() {
        // The process is reset before the server starts, so pointAppAt acts on a clean process
        // rather than on one left by an earlier test.
        StartScreens.freshProcess()
        stub.start()
        StartScreens.pointAppAt(stub)
        loggedInUid?.let { uid ->
            // An earlier run of the app logged in: its PortalApi saved the session cookie.
            val api = PortalApi(ApplicationProvider.getApplicationContext<Context>())
            // runBlocking because before is synchronous. authStart comes first, and authVerify
            // then gets the code the stub issued for the same uid; the non-null assertion fails
            // the setup if no code exists.
            runBlocking {
                api.authStart(uid.toString())
                api.authVerify(uid.toString(), stub.loginCode(uid)!!)
            }
        }
    }

    /**
     * In a RuleChain the outer rule's after runs last, so the server closes only after the compose
     * rule has torn the activity down.
     */
    public override fun after() = stub.close()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h840dp")
class MainActivityStartTest {
    /**
     * Plain fields, not rules, so their order comes only from the RuleChain below.
     */
    private val portal = PortalStubRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(portal).around(compose): the server is up and the app points at it before
     * createAndroidComposeRule launches MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(portal).around(compose)

    @Test
    fun freshStartShowsLoginAndUidWithSentCodeOpensMainShell() {
        // Awaiting the login button first means the negative shell check below runs after the
        // start screen has settled.
        compose.awaitText(LOGIN_BUTTON)
        assertFalse(compose.shows(SHELL_TITLE))
        // uid 1001 has no saved cookie here, so reaching the shell depends on this login alone.
        compose.loginWithUid(portal.stub, 1001)
        // This text is taken as proof that the main shell is showing after login.
        compose.awaitText("游戏")
    }

    @Test
    fun emptyUidShortCodeAndWrongCodeShowErrors() {
        compose.awaitText(LOGIN_BUTTON)
        // Tapping login with an empty field must produce the UID prompt error instead of moving on
        // to the code step.
        compose.tap(LOGIN_BUTTON)
        compose.awaitText("请输入 HDSky UID")
        // hasSetTextAction with onNode requires exactly one editable field: first the UID field,
        // then, after the code is sent, the code field.
        compose.onNode(hasSetTextAction()).performTextInput("1002")
        compose.tap(LOGIN_BUTTON)
        compose.awaitText(CODE_BUTTON)
        // Three digits, against the six-digit requirement that the next error text names.
        compose.onNode(hasSetTextAction()).performTextInput("123")
        compose.tap(CODE_BUTTON)
        compose.awaitText("请输入 6 位验证码")
        // Picks a six-digit code that cannot equal the real one: if the stub's code for 1002 is
        // 000000, 111111 is typed instead.
        val wrong = if (portal.stub.loginCode(1002) == "000000") "111111" else "000000"
        // The field still holds 123, and performTextInput would append to it, so it is cleared
        // first.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(wrong)
        compose.tap(CODE_BUTTON)
        compose.awaitText("验证码错误或已过期")
        // A rejected code must leave the app outside the main shell.
        assertFalse(compose.shows(SHELL_TITLE))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h840dp")
class MainActivityRestoreTest {
    /**
     * uid 1003 logs in during the rule's before, so the cookie is saved before MainActivity
     * starts.
     */
    private val portal = PortalStubRule(loggedInUid = 1003)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(portal).around(compose)

    @Test
    fun restartWithSavedCookieRestoresSession() {
        // With the saved cookie the shell appears without any login step, and the login button
        // must then be absent.
        compose.awaitText(SHELL_TITLE)
        assertFalse(compose.shows(LOGIN_BUTTON))
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityNotificationIntentTest {
    @Before
    fun portalDown() {
        // The portal is unreachable (a closed loopback port): choosing the tab or round must not wait for it, and a
        // failed request then cannot reset the state before it is read.
        StartScreens.freshProcess()
        // start binds a port and yields a URL, pointAppAt stores it, and close frees the port, so
        // nothing answers at that address.
        PortalStub().start().also { StartScreens.pointAppAt(it) }.close()
    }

    /**
     * Drains queued main-looper work, such as the app's failed requests, before Robolectric tears
     * the test down.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The view model's state right after MainActivity.onCreate handled the intent. */
    private fun stateAfterCreate(vararg extras: Pair<String, Any>): de.brasatra.hdsky.model.PortalUiState {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // Each extra's type follows its value: Boolean and Long keep their types, and anything
        // else, such as the game kind, is put as a String.
        extras.forEach { (key, value) ->
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        // Only create runs, so the state is read as onCreate left it, before start, resume or
        // looper work can change it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // ViewModelProvider on the activity returns the PortalViewModel instance the activity
        // itself uses.
        val state = ViewModelProvider(controller.get())[PortalViewModel::class.java].state.value
        // The activity is destroyed so it does not outlive the test; the state was already read.
        controller.destroy()
        return state
    }

    @Test
    fun notificationExtrasSelectTabOrRound() {
        assertEquals(AppTab.CHAT, stateAfterCreate("open_chat" to true).selectedTab)
        // With both music and chat extras set, WATCH wins, so the music extra takes precedence
        // over chat.
        assertEquals(AppTab.WATCH, stateAfterCreate("open_music" to true, "open_chat" to true).selectedTab)
        // 42L goes in as a long extra, and SHOWHAND as a String that must map to
        // GameKind.SHOWHAND.
        val game = stateAfterCreate("open_game" to true, "game_kind" to "SHOWHAND", "game_round_id" to 42L)
        assertEquals(AppTab.GAMES, game.selectedTab)
        assertEquals(GameKind.SHOWHAND, game.selectedGame)
        assertEquals(42L, game.selectedRoundId)
        assertEquals(NotificationRoute.Game(GameKind.SHOWHAND, 42L), game.notificationRoute)
        // Without a positive round id the game extra falls through to the chat extra.
        assertEquals(AppTab.CHAT, stateAfterCreate("open_game" to true, "game_kind" to "SHOWHAND", "open_chat" to true).selectedTab)
    }
}
