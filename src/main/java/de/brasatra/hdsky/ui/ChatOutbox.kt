/*
 * Queues outgoing chat messages. Each send first puts a pending self message into
 * ChatTimelineStore, then launches a coroutine that waits on one shared mutex, so deliveries run
 * one at a time. Under the lock it either creates a red packet or runs the optional prepare step
 * and posts through api.sendChat, updating the delivery status text as it goes. A generation
 * number captured when send is called is checked again after every suspension, so results for a
 * timeline that has since changed are dropped. A failure leaves a retry status, and the stored
 * submit callback sends the same message again.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.createChatRedPacket
import de.brasatra.hdsky.data.isRedPacketCommand
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatReply
import de.brasatra.hdsky.model.ChatSendResult
import de.brasatra.hdsky.model.GameChatRoom

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 聊天发送队列：所有发送经同一把锁串行执行，失败的消息可点击重试。 */
internal object ChatOutbox {
    /**
     * One lock for every send; it is held for the whole delivery, so a later message cannot be
     * posted while an earlier one is still in flight.
     */
    private val mutex = Mutex()
    /**
     * Decremented for each message, so placeholder ids run -1, -2, … and never repeat within the
     * process.
     */
    private val sequence = AtomicLong(0)

    fun send(
        api: PortalApi,
        scope: CoroutineScope,
        text: String,
        reply: ChatMessage?,
        room: GameChatRoom?,
        /** 拿到发送锁后、真正投递前执行。 */
        prepare: (suspend () -> String)? = null,
        onSuccess: (ChatSendResult) -> Unit
    ) {
        val sendId = UUID.randomUUID().toString()
        // Serves as both the timeline key and the request key, so a retry reuses it and the
        // acknowledgement can find the placeholder.
        val clientInstance = "android_" + sendId.replace("-", "")
        val generation = ChatTimelineStore.generation
        var active = false
        // Without prepare the text is final at once. With prepare it stays null until prepare
        // succeeds, and is then cached so a retry does not run prepare again.
        var preparedText: String? = text.takeIf { prepare == null }
        fun submit() {
            // Ignores taps while an attempt is queued or running, and ignores retries once the
            // timeline generation has changed.
            if (active || generation != ChatTimelineStore.generation) return
            active = true
            ChatTimelineStore.delivery(clientInstance, "等待发送…")
            scope.launch {
                try {
                    mutex.withLock {
                        // The generation may have changed while this attempt waited for the lock.
                        if (generation != ChatTimelineStore.generation) return@withLock
                        ChatTimelineStore.delivery(clientInstance, "发送中…")
                        if (isRedPacketCommand(text)) {
                            // A room means a game chat, so the failure is raised here and caught
                            // below, which shows the retry status.
                            require(room == null) { "请在公共聊天室发送红包" }
                            api.createChatRedPacket(text, clientInstance)
                            if (generation == ChatTimelineStore.generation) {
                                ChatTimelineStore.completeCommand(clientInstance)
                                onSuccess(ChatSendResult(ChatTimelineStore.snapshot.value))
                            }
                            return@withLock
                        }
                        // This cannot throw, because preparedText is null only when prepare was
                        // given.
                        val sendText = preparedText ?: requireNotNull(prepare)().also {
                            preparedText = it
                        }
                        // prepare can suspend, so the generation is checked again before the
                        // placeholder text is replaced.
                        if (generation != ChatTimelineStore.generation) return@withLock
                        ChatTimelineStore.replaceText(clientInstance, sendText)
                        val result = api.sendChat(
                            text = sendText,
                            replyToMessageId = reply?.id ?: 0L,
                            room = room,
                            clientRequestKey = clientInstance
                        )
                        if (generation == ChatTimelineStore.generation) {
                            ChatTimelineStore.acknowledge(clientInstance, result)
                            onSuccess(result)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope is not shown to the user as a failed
                    // send.
                    throw e
                } catch (_: Exception) {
                    if (generation == ChatTimelineStore.generation) {
                        ChatTimelineStore.delivery(clientInstance, "发送失败 · 点击重试")
                    }
                } finally {
                    // Reset after every outcome so the retry callback can submit again.
                    active = false
                }
            }
        }
        // Inserted before the first attempt so that delivery updates have an entry to change. The
        // avatar and senderKey come from the latest own message, or are empty if there is none.
        ChatTimelineStore.pending(
            ChatMessage(
                id = sequence.decrementAndGet(),
                nickname = ChatTimelineStore.snapshot.value.selfNickname,
                avatarUrl = ChatTimelineStore.snapshot.value.messages.lastOrNull { it.isSelf }?.avatarUrl.orEmpty(),
                text = text,
                createdAtMs = System.currentTimeMillis(),
                isSelf = true,
                replyTo = reply?.let {
                    ChatReply(
                        id = it.id,
                        nickname = it.nickname,
                        avatarUrl = it.avatarUrl,
                        text = it.text,
                        isSelf = it.isSelf
                    )
                },
                roomType = room?.let { "game" } ?: "lobby",
                gameKind = room?.wireKind.orEmpty(),
                roundId = room?.roundId ?: 0L,
                clientKey = clientInstance,
                delivery = "等待发送…",
                senderKey = ChatTimelineStore.snapshot.value.messages.lastOrNull { it.isSelf }?.senderKey.orEmpty()
            ),
            retry = ::submit
        )
        // The first attempt starts immediately; any later attempt comes only from the retry
        // callback.
        submit()
    }
}
