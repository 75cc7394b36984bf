package de.brasatra.hdsky.games

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.backupHDSkyCookie
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.ui.DiceForumViewModel
import de.brasatra.hdsky.ui.PortalViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class TexasDiceScratchTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app get() = GamesPortal.app

    @After
    fun restore() = GamesPortal.restore()

    private fun await(condition: () -> Boolean) = compose.waitUntil(25_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring) and hasClickAction()).onFirst().performScrollTo().performClick()

    private fun signedInVm(uid: Long): PortalViewModel {
        GamesPortal.signIn(uid)
        val vm = PortalViewModel(app)
        await { vm.state.value.authenticated && vm.state.value.wallet.balance > 0 }
        vm.selectTab(AppTab.GAMES)
        return vm
    }

    @Test
    fun texas_createBeginAndPlayToTheSettlement() {
        val vm = signedInVm(9301)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(true), entry = "texas") }
        await { shows("玩法规则") && shows("买入") }
        compose.onNode(hasSetTextAction()).performTextReplacement("2000")
        click("创建牌局")
        await { shows("开局") && shows("德州 AI") }
        click("开局")
        repeat(8) {
            await { shows("过牌", substring = true) || shows("跟注", substring = true) || shows("德州扑克 #", substring = true) }
            if (shows("德州扑克 #", substring = true)) return@repeat
            click(if (shows("过牌")) "过牌" else "跟注", substring = !shows("过牌"))
        }
        await { shows("德州扑克 #", substring = true) }
    }

    @Test
    fun dice_cookieGateThenBetsAndAutoBet() {
        val vm = signedInVm(9311)
        val dice = DiceForumViewModel(app)
        compose.setContent { GamesHost(vm, dice, mutableStateOf(true), entry = "dice") }
        await { dice.state.value.cookieStatus == "NOT_CONFIGURED" }
        runBlocking { PortalApi(app).backupHDSkyCookie("uid=9311; pass=abc") }
        dice.refresh()
        await { dice.state.value.cookieStatus == "READY" && shows("本轮下注") }
        dice.toggleBet(DiceBetKind.SMALL)
        dice.setAmount(DiceBetKind.SMALL, "100")
        dice.toggleBet(DiceBetKind.TRIPLE)
        dice.setAmount(DiceBetKind.TRIPLE, "50")
        click("提交")
        await { shows("将按顺序分 2 次回帖", substring = true) }
        click("确认")
        await { dice.state.value.betResults.size == 2 && dice.state.value.records.isNotEmpty() }
        assertTrue(dice.state.value.records.first().myBets.size == 2)
        dice.setAutoRounds("2")
        dice.startAutoBet()
        await { dice.state.value.autoBet.status == "COMPLETED" || dice.state.value.autoBet.status == "PAUSED" }
        dice.stopAutoBet()
        await { dice.state.value.autoBet.status == "STOPPED" }
    }

    @Test
    fun scratch_newCardTapRevealAllAndHistory() {
        val vm = signedInVm(9321)
        vm.scratchFeatures.setActive("hdsky:9321", true)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(true), entry = "scratch") }
        await { shows("⊕ 领取新卡") }
        click("⊕ 领取新卡")
        await { shows("一键刮开 · 900") }
        compose.onNodeWithContentDescription("第1格，刮开费用100银元").performClick()
        await { shows("一键刮开 · 800") }
        click("一键刮开 · 800")
        await { shows("将刮开剩余 8 格，共 800 银元。") }
        click("确认刮开")
        await { vm.scratchFeatures.scratch.state.value.snapshot.card?.open == false && shows("上一张卡", substring = true) }
        await { shows("刮卡 #", substring = true) }
    }
}
