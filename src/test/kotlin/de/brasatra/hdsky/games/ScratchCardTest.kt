package de.brasatra.hdsky.games

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.backupHDSkyCookie
import de.brasatra.hdsky.data.scratchHistory
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.ui.DiceForumViewModel
import de.brasatra.hdsky.ui.PortalViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 10: Texas hold'em, the dice forum and scratch cards from the Games tab against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
// Scratch cards in a JVM of their own: after the dice test in the same process the screen-owned view models
// find no session (see TexasDiceScratchTest).
class ScratchCardTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app get() = GamesPortal.app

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

    private fun dice() = DiceForumViewModel(app).also { dices += it }

    private fun await(condition: () -> Boolean) = try {
        compose.waitUntil(25_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    } catch (timeout: ComposeTimeoutException) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) + "\n" + GamesPortal.stub.log.filterNot { "zhajinhua" in it || "ledger" in it }.takeLast(25).joinToString("\n"))
        throw timeout
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring) and hasClickAction()).onFirst().performClick()

    private fun signedInVm(uid: Long): PortalViewModel {
        GamesPortal.signIn(uid)
        val vm = PortalViewModel(app)
        await { vm.state.value.authenticated && vm.state.value.wallet.balance > 0 }
        vm.selectTab(AppTab.GAMES)
        models += vm
        return vm
    }

    @Test
    fun scratch_newCardTapRevealAllAndHistory() {
        val vm = signedInVm(9321)
        vm.scratchFeatures.setActive("hdsky:9321", true)
        compose.setContent { GamesHost(vm, dice(), mutableStateOf(true), entry = "scratch") }
        await { shows("⊕ 领取新卡") }
        click("⊕ 领取新卡")
        await { shows("一键刮开 · 900") }
        compose.onNodeWithContentDescription("第1格，刮开费用100银元").performClick()
        await { shows("一键刮开 · 800") }
        click("一键刮开 · 800")
        await { shows("将刮开剩余 8 格，共 800 银元。") }
        click("确认刮开")
        await { vm.scratchFeatures.scratch.state.value.snapshot.card?.open != true }
        val history = runBlocking { PortalApi(app).scratchHistory("history") }
        assertEquals(1L, history.cardCount)
        assertEquals(9, history.records.single().opened)
        click("历史记录")
        await { shows("刮卡 #", substring = true) }
    }
}
