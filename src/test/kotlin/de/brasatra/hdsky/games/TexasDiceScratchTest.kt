/*
 * Plays a Texas hold'em round and the dice forum flow through GamesHost, each opened directly by
 * its lobby entry. The Texas test checks or calls until the round result titled "德州扑克 #" shows.
 * The dice test backs up a cookie to unlock betting, submits two bets, then runs and stops
 * auto-betting.
 */
package de.brasatra.hdsky.games

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.backupHDSkyCookie
import de.brasatra.hdsky.model.DiceBetKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

/** Texas hold'em, the dice forum and scratch cards from the Games tab against the portal stand-in. */
class TexasDiceScratchTest : GamesComposeTest() {
    @Test
    fun texas_createBeginAndPlayToTheSettlement() {
        val vm = signedInVm(9301)
        compose.setContent { GamesHost(vm, dice(), mutableStateOf(true), entry = "texas") }
        await { shows("玩法规则") && shows("买入") }
        // Fills the only text field with 2000 before the table is created.
        compose.onNode(hasSetTextAction()).performTextReplacement("2000")
        click("创建牌局")
        await { shows("开局") && shows("德州 AI") }
        click("开局")
        // Check or call whenever the dock offers it, until the settlement dialog shows.
        val action = (hasText("过牌") or hasText("跟注", substring = true)) and hasClickAction() and isEnabled()
        // Ten passes cap the number of actions, and once the round result appears the remaining
        // passes click nothing. isEnabled keeps clicks off a dock that is disabled while a request
        // runs.
        repeat(10) {
            await { compose.onAllNodes(action).fetchSemanticsNodes().isNotEmpty() || shows("德州扑克 #", substring = true) }
            if (!shows("德州扑克 #", substring = true)) compose.onAllNodes(action).onFirst().performClick()
        }
        await { shows("德州扑克 #", substring = true) }
    }

    @Test
    fun dice_cookieGateThenBetsAndAutoBet() {
        val vm = signedInVm(9311)
        val dice = dice()
        compose.setContent { GamesHost(vm, dice, mutableStateOf(true), entry = "dice") }
        // The cookie status starts as NOT_CONFIGURED. Backing up a cookie through PortalApi and
        // refreshing turns it READY, after which two bets produce a two-post confirmation, two
        // results and a record holding both bets.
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
        // Two auto rounds may end COMPLETED or PAUSED; stopping must land on STOPPED either way.
        await { dice.state.value.autoBet.status == "COMPLETED" || dice.state.value.autoBet.status == "PAUSED" }
        dice.stopAutoBet()
        await { dice.state.value.autoBet.status == "STOPPED" }
    }
}
