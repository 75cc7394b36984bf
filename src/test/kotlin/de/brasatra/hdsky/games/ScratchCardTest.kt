package de.brasatra.hdsky.games

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.scratchHistory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Scratch cards from the Games tab against the portal stand-in, in a JVM of their own: after the dice test in
 * the same process the screen-owned view models find no session (see TexasDiceScratchTest).
 */
class ScratchCardTest : GamesComposeTest() {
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
