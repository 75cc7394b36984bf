/*
 * Checks chat and lottery rules directly on hand-built models, with no server: message grouping
 * and page merging, the drop notice queue, command parsing, the pending-message outbox, lottery
 * labels and dates, and the secretary life values. Robolectric supplies Android classes such as
 * JSONObject that these functions use.
 */
package de.brasatra.hdsky.chat

import de.brasatra.hdsky.data.redPacketCreateBody
import de.brasatra.hdsky.model.ChatCommand
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.model.acceptSecretaryRevision
import de.brasatra.hdsky.model.consecutiveChatMessages
import de.brasatra.hdsky.model.lotteryDefinitiveFailure
import de.brasatra.hdsky.model.lotteryLocalCommand
import de.brasatra.hdsky.model.matchingChatCommands
import de.brasatra.hdsky.model.mergeChatSnapshot
import de.brasatra.hdsky.model.parseLottery
import de.brasatra.hdsky.model.secretaryPendingIsResolved
import de.brasatra.hdsky.ui.ChatTimelineStore
import de.brasatra.hdsky.ui.DropNoticeQueue
import de.brasatra.hdsky.ui.screens.lotteryDate
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatLotteryRulesTest {
    @Test
    fun groupsOneSendersTextWithinFiveMinutesAndMergesPagesWithoutDuplicates() {
        val a = ChatMessage(id = 1, senderKey = "u1", createdAtMs = 1_000)
        // 299 s after a is inside five minutes; the 301 s below falls outside.
        val b = a.copy(id = 2, createdAtMs = 1_000 + 299_000)
        assertTrue(consecutiveChatMessages(a, b))
        assertFalse(consecutiveChatMessages(a, b.copy(createdAtMs = 1_000 + 301_000)))
        assertFalse(consecutiveChatMessages(a, b.copy(senderKey = "u2")))
        // A different kind breaks the group even with the same sender and time.
        assertFalse(consecutiveChatMessages(a, b.copy(kind = "lottery_notice")))
        // The second page repeats id 2 with new text and adds id 3 carrying a's content.
        val merged = mergeChatSnapshot(
            ChatSnapshot(listOf(a, b), lastMessageId = 2),
            ChatSnapshot(listOf(b.copy(text = "again"), a.copy(id = 3)), lastMessageId = 3),
        )
        // Ids come out ascending and unique, and the later copy of id 2 replaces the earlier one.
        assertEquals(listOf(1L, 2L, 3L), merged.messages.map { it.id })
        assertEquals("again", merged.messages[1].text)
        // Merging a snapshot whose lastMessageId is 0 keeps 3, so the cursor never moves back.
        assertEquals(3L, mergeChatSnapshot(merged, ChatSnapshot(lastMessageId = 0)).lastMessageId)
    }

    @Test
    fun dropNoticesShowOneAtATimeOncePerEventKey() {
        val shown = mutableListOf<ChatRandomDrop?>()
        // show receives a notice, or null when the current one is dismissed.
        val queue = DropNoticeQueue(show = { shown += it }, onShown = {})
        val first = ChatRandomDrop("k1", 8)
        val next = ChatRandomDrop("k3", 5)
        // first is enqueued twice, k2 has amount 0 and next waits; while first is on screen,
        // nothing else shows.
        listOf(first, first, ChatRandomDrop("k2", 0), next).forEach(queue::enqueue)
        assertEquals(listOf(first), shown)
        queue.dismiss()
        // Dismiss hides first with null and shows next; the duplicate first and the zero-amount k2
        // never appear.
        assertEquals(listOf(first, null, next), shown)
    }

    @Test
    fun commandsParseWithTheirErrorTexts() {
        // Case and surrounding spaces are ignored, but any argument makes the command non-local.
        assertTrue(lotteryLocalCommand(" /LOTTERY "))
        assertFalse(lotteryLocalCommand("/lottery now"))
        // The title keeps its inner space: it is everything after the count.
        val body = redPacketCreateBody("/red 100 5 新年 快乐", "key-1")
        assertEquals(listOf(100L, 5L, "新年 快乐", "key-1"), listOf(body.getLong("amount"), body.getLong("count"), body.getString("title"), body.getString("requestKey")))
        // A missing count and a negative amount each throw with their own usage or
        // positive-integer message.
        assertEquals("用法：/red 金额 数量 [标题]", runCatching { redPacketCreateBody("/red 100", "k") }.exceptionOrNull()?.message)
        assertEquals("红包金额和数量必须是正整数", runCatching { redPacketCreateBody("/red -1 5", "k") }.exceptionOrNull()?.message)
        val commands = listOf(ChatCommand("/red", "红包"), ChatCommand("/lottery", "抽奖"))
        // Prefix matching ignores case, and a draft ending in a space matches nothing, so
        // suggestions disappear once arguments start.
        assertEquals(listOf("/lottery"), matchingChatCommands("/LO", commands).map { it.command })
        assertTrue(matchingChatCommands("/red ", commands).isEmpty())
        // /red takes arguments and /lottery does not.
        assertEquals(listOf(true, false), commands.map { it.hasArguments })
    }

    @Test
    fun outboxResendsOnlyFailedMessagesAndDeletesThem() {
        // The store is process-wide, so it is emptied before the test.
        ChatTimelineStore.clear()
        var resent = 0
        ChatTimelineStore.pending(ChatMessage(id = -1, isSelf = true, clientKey = "c1", delivery = "发送中…"), retry = { resent++ })
        // Retrying a message that is still sending does nothing.
        ChatTimelineStore.retry("c1")
        assertEquals(0, resent)
        // Once it is marked failed, retry runs the callback exactly once.
        ChatTimelineStore.delivery("c1", "发送失败 · 点击重试")
        ChatTimelineStore.retry("c1")
        assertEquals(1, resent)
        // deleteFailed reports success and removes the message from the snapshot.
        assertTrue(ChatTimelineStore.deleteFailed("c1"))
        assertTrue(ChatTimelineStore.snapshot.value.messages.isEmpty())
    }

    @Test
    fun lotteryStateLabelsDeadlinesInShanghaiAndFinalFailures() {
        fun lottery(status: String) = parseLottery(JSONObject().put("id", 3).put("status", status))
        // Five known statuses map to labels, and the unknown paused is shown as it is.
        assertEquals(listOf("待发布", "报名中", "开奖中", "已开奖", "已取消", "paused"),
            listOf("scheduled", "published", "closing", "settled", "cancelled", "paused").map { lottery(it).statusLabel })
        // Only settled counts as ended, not closing.
        assertEquals(listOf(false, true), listOf("closing", "settled").map { lottery(it).ended })
        assertEquals("抽奖#3", lottery("published").joinKeyword)
        val zone = TimeZone.getDefault()
        try {
            // With the default zone set to UTC, the expected value shows that lotteryDate uses its
            // own zone and not the default.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            // The result is eight hours after the UTC time in the trailing comment, which is the
            // Shanghai offset.
            assertEquals("2026-01-02 00:30", lotteryDate(1_767_285_000_000L)) // 2026-01-01 16:30 UTC
            // 0 means no deadline is set.
            assertEquals("未设置", lotteryDate(0))
        } finally {
            TimeZone.setDefault(zone)
        }
        // A 409 with an ended message is final, while an in-progress 409 and a 500 are not.
        assertTrue(lotteryDefinitiveFailure(409, "已结束"))
        assertFalse(lotteryDefinitiveFailure(409, "正在处理"))
        assertFalse(lotteryDefinitiveFailure(500, "x"))
    }

    @Test
    fun portraitStageMoodAndPendingResolution() {
        // Builds a life from an age and attributes, with every other field fixed.
        fun life(age: String, vararg attributes: Pair<String, String>) =
            SecretaryLife("l", "s", "h", "voting", age, "", mapOf(*attributes), "", "", emptyList(), 0, null, true, "", "", null)
        // Ages 8, 12, 29.5 and 65 give four stages, and the unparseable ? gets the first stage's
        // name.
        assertEquals(listOf("童年", "少年", "青年", "晚年", "童年"), listOf("8", "12", "29.5", "65", "?").map { life(it).stageName })
        val adult = life("24").levelManager
        // Age 24 gives level 3, with 6 of 12 steps done in that level.
        assertEquals(listOf(3, 6, 12), listOf(adult.levelNumber, adult.progressInLevel(), adult.levelSpan()))
        // Low health with high pressure, high pressure alone, and neither give three different
        // moods.
        assertEquals("疲惫中，仍在寻找生活的平衡", life("30", "health" to "40", "pressure" to "120").mood)
        assertEquals("压力重重，仍然选择向前", life("30", "pressure" to "120").mood)
        assertEquals("带着过往，走向下一段人生", life("30").mood)
        // processing is unresolved and ok is resolved; HTTP 429 counts as resolved and 500 does
        // not.
        assertEquals(listOf(false, true, true, false),
            listOf(secretaryPendingIsResolved("processing"), secretaryPendingIsResolved("ok"),
                secretaryPendingIsResolved(httpStatus = 429), secretaryPendingIsResolved(httpStatus = 500)))
        // The pair (5, 4) is refused.
        assertFalse(acceptSecretaryRevision(5, 4))
    }
}
