/*
 * Checks the game-room chat held by PortalViewModel.gameChat. A message sent after openRoom must
 * reach the stub tagged with room game, the table's kind and round 12. GameChatDock must show the
 * table title and report the expand click through its toggle callback.
 */
package de.brasatra.hdsky.chat

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.stubs.chatMessages
import de.brasatra.hdsky.ui.PortalViewModel
import de.brasatra.hdsky.ui.screens.GameChatDock
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game-room chat dock of a table. */
@RunWith(RobolectricTestRunner::class)
class GameChatDockTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val stub get() = ChatLotteryPortal.stub

    private fun await(condition: () -> Boolean) = compose.awaitScreen(condition)

    private fun text(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun gameRoomDockSendsToTheTableRoomAndCollapses() {
        val app = ChatLotteryPortal.signIn(7171) as Application
        // The activity owns the ViewModelStore, and the factory gets the signed-in Application.
        val vm = ViewModelProvider(compose.activity, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[PortalViewModel::class.java]
        await { vm.state.value.authenticated }
        val chat = vm.gameChat
        // openRoom binds kind and round, and setActive turns the room on; both come before send.
        chat.openRoom(GameKind.ZHAJINHUA, 12)
        chat.setActive(true)
        chat.setDraft("牌桌见")
        chat.send()
        // The stored kind is the lowercase name, and the round keeps its id of 12.
        await { stub.chatMessages().any { it.text == "牌桌见" && it.room == "game" && it.gameKind == "zhajinhua" && it.roundId == 12L } }
        // A plain var, not Compose state: flipping it does not recompose the dock, so only the
        // callback's effect is checked.
        var collapsed = true
        compose.setContent {
            val state by chat.state.collectAsState()
            GameChatDock(androidx.compose.ui.Modifier, GameKind.ZHAJINHUA, 12, state, collapsed, { collapsed = !collapsed },
                chat::setDraft, chat::send, chat::refresh, chat::setReplyTarget, chat::clearReplyTarget)
        }
        await { text("牌桌 #12") }
        // Clicking expand on the collapsed dock runs the toggle once, so collapsed becomes false.
        compose.onNodeWithContentDescription("展开聊天").performClick()
        assertEquals(false, collapsed)
    }
}
