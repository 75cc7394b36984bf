/*
 * Exercises the lobby chat end to end. ChatLotteryPortal signs a uid into the shared PortalStub
 * server, and a PortalViewModel is built in the test's own ViewModelStore with the signed-in
 * Application. ChatScreen is composed from the view model's state and handlers. Assertions read
 * the view model state, the rendered nodes, or the messages and red packets stored by the stub, so
 * each feature is checked on both sides of the connection. Every wait goes through awaitScreen,
 * which advances the main looper so polling and request callbacks get to run.
 */
package de.brasatra.hdsky.chat

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.stubs.chatDropEvery
import de.brasatra.hdsky.stubs.chatMessages
import de.brasatra.hdsky.stubs.postChat
import de.brasatra.hdsky.stubs.redPackets
import de.brasatra.hdsky.ui.ChatBackgroundViewModel
import de.brasatra.hdsky.ui.ChatMediaRepository
import de.brasatra.hdsky.ui.ChatMediaSending
import de.brasatra.hdsky.ui.ChatVisibilityStore
import de.brasatra.hdsky.ui.LotteryStore
import de.brasatra.hdsky.ui.PortalViewModel
import de.brasatra.hdsky.ui.screens.ChatScreen
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lobby chat through PortalViewModel and ChatScreen against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so each access reads the one lazily started server that all chat test classes
     * share.
     */
    private val stub get() = ChatLotteryPortal.stub

    /**
     * Delegates to awaitScreen, which runs looper work for up to 15 seconds and prints the
     * semantics tree on timeout.
     */
    private fun await(condition: () -> Boolean) = compose.awaitScreen(condition)

    /** Signs [uid] in, opens the CHAT tab and shows ChatScreen as the app's chat tab does. */
    // Cleared after each test, so no view model of an earlier test keeps polling into the next one.
    private val models = ViewModelStore()

    /**
     * clear calls onCleared on every stored view model, which cancels its viewModelScope work.
     */
    @After
    fun clearModels() = models.clear()

    private fun signedIn(uid: Long): PortalViewModel {
        // signIn resets the factory's cached instance, so the factory built here holds this test's
        // Application.
        val app = ChatLotteryPortal.signIn(uid) as Application
        val vm = ViewModelProvider(models, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[PortalViewModel::class.java]
        // Waits until the view model has taken up the session cookie that signIn stored.
        await { vm.state.value.authenticated }
        return vm
    }

    private fun openChat(uid: Long): PortalViewModel {
        val vm = signedIn(uid)
        // The tab is selected before setContent, as it is when the app shows its chat tab.
        vm.selectTab(AppTab.CHAT)
        compose.setContent {
            val state by vm.state.collectAsState()
            ChatScreen(state, vm::setChatDraft, vm::sendChat, vm::setChatReplyTarget, vm::clearChatReplyTarget, vm::refreshWallet)
        }
        return vm
    }

    /**
     * Substring match, so a text inside a longer node still counts.
     */
    private fun text(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Mirrors typing and then sending: sendChat takes no text argument, so the draft is set first.
     */
    private fun send(vm: PortalViewModel, value: String) {
        vm.setChatDraft(value)
        vm.sendChat()
    }

    @Test
    fun readsLobbyChatGroupedAndWithoutDuplicates() {
        val alice = stub.accountForUid(7102)
        // Both lines come from uid 7102 back to back, well inside the five-minute grouping window.
        stub.postChat(alice, "第一句")
        stub.postChat(alice, "第二句")
        val vm = openChat(7101)
        // The second line is awaited because it was posted last.
        await { text("第二句") }
        // Two lines of one sender within five minutes show the name once.
        compose.onAllNodesWithText("hdsky_7102").assertCountEquals(1)
        // The id list equals its distinct copy only if no message appears twice after repeated
        // polls merge into the state.
        val ids = vm.state.value.chat.messages.map { it.id }
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun sendsWithDeliveryStatesAndDeletesAFailedMessage() {
        val vm = openChat(7111)
        send(vm, "你好，大家")
        // A positive id together with the sent label is taken as the server's confirmation of the
        // message.
        await { vm.state.value.chat.messages.any { it.text == "你好，大家" && it.id > 0 && it.delivery == "已发送" } }
        // Checks the server side too: the stub stored the text under uid 7111.
        assertTrue(stub.chatMessages().any { it.text == "你好，大家" && it.sender?.hdskyUid == 7111L })
        // This command is not accepted, so the message ends in the failed state with the retry
        // hint.
        send(vm, "/nope")
        await { text("发送失败 · 点击重试") }
        // performSemanticsAction runs the click action directly instead of injecting a touch at
        // the node's position.
        compose.onNodeWithText("删除失败消息").performSemanticsAction(SemanticsActions.OnClick) // may sit under the drop card
        await { vm.state.value.chat.messages.none { it.text == "/nope" } }
    }

    @Test
    fun repliesToALongPressedMessageAndCancels() {
        val bob = stub.accountForUid(7122)
        val original = stub.postChat(bob, "谁来开一局")
        val vm = openChat(7121)
        await { vm.state.value.chat.messages.any { it.id == original.id } }
        val target = vm.state.value.chat.messages.first { it.id == original.id }
        // The reply target is set through the view model rather than by a long-press gesture.
        vm.setChatReplyTarget(target)
        await { text("回复 hdsky_7122") }
        compose.onNodeWithText("取消").performClick()
        await { vm.state.value.chatReplyTarget == null }
        // After cancelling, the target is set again; the stub must store the new message with
        // replyTo pointing at the original id.
        vm.setChatReplyTarget(target)
        send(vm, "我来")
        await { stub.chatMessages().any { it.text == "我来" && it.replyTo?.id == original.id } }
    }

    @Test
    fun sendsAStickerFromThePickerAtOnceAndRemembersIt() {
        val vm = openChat(7131)
        // Opens the emoji picker and then its sticker tab.
        compose.onNodeWithText("😊").performClick()
        compose.onNodeWithText("贴纸").performClick()
        await { compose.onAllNodesWithContentDescription("贴纸或 GIF").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the first sticker sends it at once, with no separate send step.
        compose.onAllNodesWithContentDescription("贴纸或 GIF")[0].performClick()
        await { stub.chatMessages().any { it.text.startsWith("[贴纸:bqb-") && it.sender?.hdskyUid == 7131L } }
        // Exactly one entry in the recent sticker list; signIn reset the shared repository, so
        // nothing remains from earlier tests.
        assertEquals(1, ChatMediaRepository.get(compose.activity).recent("sticker").size)
        assertTrue(vm.state.value.chatReplyTarget == null)
    }

    @Test
    fun uploadsAnImageSendsItsReferenceAndShowsItFullSize() {
        openChat(7141)
        // An 8x8 RGB PNG encoded with ImageIO supplies real image bytes for the upload.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Empty text and null targets with png bytes, so only the image is sent.
        ChatMediaSending.send(compose.activity, "", null, null, png = png)
        // The stored text is a bracketed reference of 32 lowercase hex characters, not the image
        // bytes.
        await { stub.chatMessages().any { Regex("""\[图片:[0-9a-f]{32}]""").matches(it.text) } }
        await { compose.onAllNodesWithContentDescription("聊天图片").fetchSemanticsNodes().isNotEmpty() }
        // The drop card over the chat's lower right corner may cover the bubble, so the click goes to the image itself.
        compose.onNodeWithContentDescription("聊天图片").performSemanticsAction(SemanticsActions.OnClick)
        // Either a text or a content description counts as the preview.
        await { text("图片预览") || compose.onAllNodesWithContentDescription("图片预览").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun suggestsServerCommandsHandlesLotteryLocallyAndCreatesRedPackets() {
        val vm = openChat(7151)
        // A lone slash brings up the server command suggestions.
        vm.setChatDraft("/")
        await { text("/tip") }
        // Picking /red fills the draft with the command and a trailing space, ready for arguments.
        compose.onNodeWithText("/red").performClick()
        assertEquals("/red ", vm.state.value.chatDraft)
        // Hiding the entry first gives the local /lottery command a visible effect: showing it
        // again.
        LotteryStore.hideEntry()
        send(vm, "/lottery")
        await { !LotteryStore.state.value.entryHidden }
        // Amount 100, count 2, and the rest of the line as the title.
        send(vm, "/red 100 2 新年快乐")
        await { stub.redPackets().any { it.title == "新年快乐" && it.creator.hdskyUid == 7151L } }
        // Tip of 10 to uid 7152; the view model message names the recipient's account.
        send(vm, "/tip 7152 10")
        await { vm.state.value.message == "已转账 10 银元给 hdsky_7152" }
        // /lottery was handled locally, so it never reached the server.
        assertTrue(stub.chatMessages().none { it.text == "/lottery" })
    }

    @Test
    fun showsARandomDropNoticeAfterSending() {
        // Every message triggers a drop; finally puts the rate back to 5 because the stub is
        // shared with later tests.
        stub.chatDropEvery = 1
        try {
            val vm = openChat(7161)
            send(vm, "掉落来")
            await { vm.state.value.randomDropNotice != null }
            assertEquals(8L, vm.state.value.randomDropNotice!!.amount)
            // The drop amount of 8 must also appear in today's drop total.
            await { vm.state.value.todayInfo.randomDropTotal == 8L }
            vm.consumeRandomDropNotice()
            await { vm.state.value.randomDropNotice == null }
        } finally {
            stub.chatDropEvery = 5
        }
    }

    @Test
    fun miniAppChatPollsOutsideTheChatTab() {
        val alice = stub.accountForUid(7182)
        stub.postChat(alice, "小程序里也能看到")
        val vm = signedIn(7181)
        // HOME is selected so that the chat tab is not what polls; the mini polling alone must
        // fetch the message.
        vm.selectTab(AppTab.HOME)
        vm.setMiniChatPolling(true)
        await { vm.state.value.chat.messages.any { it.text == "小程序里也能看到" } }
    }

    @Test
    fun chatBackgroundAndVisibilityAreKept() {
        val app = ChatLotteryPortal.signIn(7191) as Application
        val background = ChatBackgroundViewModel(app)
        // Forest must load a bitmap before the mask is set, so the stored state includes both.
        background.select("Forest")
        await { background.state.value.id == "Forest" && background.state.value.bitmap != null }
        background.mask(0.5f)
        // Mode on switches to DaySea with mask 0; turning it off before reopening should bring
        // Forest back.
        background.setMode(true)
        await { background.state.value.id == "DaySea" && background.state.value.mask == 0f }
        background.setMode(false)
        // A fresh view model must read Forest, its bitmap and mask 0.5 from storage.
        val reopened = ChatBackgroundViewModel(app)
        await { reopened.state.value.let { it.id == "Forest" && it.bitmap != null && it.mask == 0.5f } }
        ChatVisibilityStore.initialize(app)
        ChatVisibilityStore.setOpen(false)
        ChatVisibilityStore.setCollapsed(true)
        // Initializing again reloads the stored flags, so open false and collapsed true must
        // survive.
        ChatVisibilityStore.initialize(app)
        assertEquals(listOf(false, true), listOf(ChatVisibilityStore.open.value, ChatVisibilityStore.collapsed.value))
        // Reset to open and expanded because ChatVisibilityStore is process-wide and shared with
        // other tests.
        ChatVisibilityStore.setOpen(true)
        ChatVisibilityStore.setCollapsed(false)
    }
}
