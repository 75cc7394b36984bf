/*
 * Provides the shared setup for the Games tests. GamesPortal starts a fresh PortalStub before each
 * test, signs uids in through the app's own login calls and restores the portal URL property
 * afterwards. GamesComposeTest hooks this into JUnit's Before/After, tracks each view model it
 * makes for teardown, and offers waits that drive the Robolectric main looper. signIn sets the URL
 * property before building its PortalApi, and signedInVm signs in before creating the
 * PortalViewModel. GamesHost and diceBindings compose the Games screen with view-model callbacks.
 */
package de.brasatra.hdsky.games

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.ui.DiceForumBindings
import de.brasatra.hdsky.ui.DiceForumViewModel
import de.brasatra.hdsky.ui.GameChatUiState
import de.brasatra.hdsky.ui.PortalViewModel
import de.brasatra.hdsky.ui.screens.GamesScreen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A fresh portal stand-in per test (its own URL, so no CSRF lock or state is shared with an earlier test); the URL
 * property is set for each sign-in and put back afterwards.
 */
object GamesPortal {
    lateinit var stub: PortalStub
    /**
     * Holds the URL property as it was before the test's first signIn, with an unset property
     * recorded as empty. Null means nothing has been recorded yet.
     */
    private var previousUrl: String? = null

    fun fresh() {
        stub = PortalStub(echo = false).start()
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Signs [uid] in through the app's login calls (the cookie jar keeps the session for later PortalApis). */
    fun signIn(uid: Long): PortalApi {
        // Only the first sign-in of a test records the old value, so later sign-ins cannot
        // overwrite it with the stub's own URL.
        if (previousUrl == null) previousUrl = System.getProperty("hdsky.portal.url").orEmpty()
        System.setProperty("hdsky.portal.url", stub.url)
        val api = PortalApi(app)
        runBlocking {
            api.authStart(uid.toString())
            // The login code is read straight from the stub for this uid; !! fails the test if the
            // stub issued none.
            api.authVerify(uid.toString(), stub.loginCode(uid)!!)
        }
        return api
    }

    fun restore() {
        stub.close()
        // An empty record clears the property; otherwise the old URL is put back. Resetting the
        // record lets the next test capture the URL afresh.
        previousUrl?.let { if (it.isEmpty()) System.clearProperty("hdsky.portal.url") else System.setProperty("hdsky.portal.url", it) }
        previousUrl = null
    }
}

/** The Games tab's Compose tests: a fresh stand-in per test, signed-in view models, waits that print the screen on timeout. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
abstract class GamesComposeTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    protected val app get() = GamesPortal.app

    /**
     * Each view model a test creates through these helpers is kept here, so restore can shut it
     * down or deactivate it.
     */
    private val models = mutableListOf<PortalViewModel>()
    private val dices = mutableListOf<DiceForumViewModel>()

    @Before
    fun start() = GamesPortal.fresh()

    @After
    fun restore() {
        models.forEach { it.shutdown() }
        // Let the cancelled requests unwind (they release the shared CSRF lock) before the looper is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        dices.forEach { it.setActive(false) }
        GamesPortal.restore()
    }

    protected fun dice() = DiceForumViewModel(app).also { dices += it }

    /**
     * Each poll advances the paused main looper by 100 ms before checking, for up to 40 s. On
     * timeout it prints the whole semantics tree and the last 25 stub log lines, leaving out
     * zhajinhua and ledger lines, then rethrows.
     */
    protected fun await(condition: () -> Boolean) = try {
        compose.waitUntil(40_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    } catch (timeout: ComposeTimeoutException) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) + "\n" + GamesPortal.stub.log.filterNot { "zhajinhua" in it || "ledger" in it }.takeLast(25).joinToString("\n"))
        throw timeout
    }

    /**
     * Counts matching nodes instead of asserting, so it can sit inside wait conditions without
     * throwing.
     */
    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Clicks the first clickable node with that text, even when several match.
     */
    protected fun click(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring) and hasClickAction()).onFirst().performClick()

    protected fun signedInVm(uid: Long, kind: GameKind? = null): PortalViewModel {
        // Signing in first puts the session in the cookie jar. The wait then requires an
        // authenticated state and a positive wallet before the tab and the optional game are
        // selected.
        GamesPortal.signIn(uid)
        val vm = PortalViewModel(app)
        await { vm.state.value.authenticated && vm.state.value.wallet.balance > 0 }
        vm.selectTab(AppTab.GAMES)
        kind?.let(vm::selectGame)
        models += vm
        return vm
    }
}

/** Runs the main looper until [condition] holds. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // Uses wall-clock time. Each round idles the looper by 100 ms, checks the condition, throws
    // once the deadline has passed, and sleeps 20 ms so background threads can progress.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * The arguments are positional and must follow DiceForumBindings' parameter order.
 */
fun diceBindings(dice: DiceForumViewModel, state: DiceForumUiState, onOpenResources: () -> Unit = {}) = DiceForumBindings(
    state, dice::setActive, dice::refresh, onOpenResources, dice::toggleBet, dice::setAmount, dice::submitBets,
    dice::setAutoRounds, dice::toggleAutoPause, dice::startAutoBet, dice::pauseAutoBet, dice::stopAutoBet,
    dice::consumeMessage, dice::consumeError,
)

/** The Games tab as the main shell shows it, wired to the view model (game chat left closed). */
@Composable
fun GamesHost(vm: PortalViewModel, dice: DiceForumViewModel, focused: MutableState<Boolean>, entry: String? = null, freeSpins: Int? = null) {
    // Collects the portal, lobby, leaderboard and dice flows so the screen recomposes on each
    // change. Chat callbacks are no-ops, while the lobby entry and free-spin prefill pass straight
    // through.
    val state by vm.state.collectAsState()
    val lobby by vm.gameLobby.state.collectAsState()
    val boards by vm.gameLeaderboards.state.collectAsState()
    val diceState by dice.state.collectAsState()
    GamesScreen(
        state = state, avatarPath = null, focused = focused.value, onFocusedChange = { focused.value = it },
        onSelectGame = vm::selectGame, onAction = vm::gameAction, onJoinTable = vm::joinGameTable,
        onSetGameAutoSignup = vm::setGameAutoSignup, onSetGameAutoStart = vm::setGameAutoStart,
        chatOpen = false, chatCollapsed = true, onChatToggle = {}, onChatCollapsedChange = {},
        onSelectRound = { kind, round -> vm.selectRound(kind, round) }, onEmote = vm::sendGameEmote,
        onHorseAction = vm::horseAction, onHorseRaceAction = vm::horseRaceAction,
        gameChatState = GameChatUiState(), gameLobbyState = lobby, gameLeaderboardState = boards,
        onRefreshLobby = vm.gameLobby::refresh, onRefreshLeaderboards = vm.gameLeaderboards::refresh,
        onGameChatRoom = { _, _ -> }, onTexasChatRoom = {}, onGameChatActive = {}, onGameChatDraftChange = {},
        onGameChatSend = {}, onGameChatRefresh = {}, onGameChatReply = {}, onGameChatCancelReply = {},
        onConsumeNotificationRoute = vm::consumeNotificationRoute,
        dice = diceBindings(dice, diceState), scratch = vm.scratchFeatures.scratch,
        initialLobbyEntry = entry, freeSpinPrefill = freeSpins, onWalletRefresh = vm::refreshWallet,
    )
}
