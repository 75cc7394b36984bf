/*
 * Keeps one process-wide chat timeline as a StateFlow, combining server snapshots with local
 * messages that carry negative ids until the server confirms them. pending appends a local message
 * and stores a retry callback under its client key. delivery and replaceText update that message,
 * and acknowledge swaps it for the confirmed copy through merge. Every mutator is synchronized on
 * the object, and each one publishes a whole new snapshot. clear empties the timeline and the
 * callbacks and increments generation.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatSendResult
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.mergeChatSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChatTimelineStore {
    private val _snapshot = MutableStateFlow(ChatSnapshot())
    val snapshot: StateFlow<ChatSnapshot> = _snapshot.asStateFlow()

    /**
     * Retry callbacks keyed by client key; acknowledge, completeCommand, deleteFailed and clear
     * remove them.
     */
    private val retries = mutableMapOf<String, () -> Unit>()

    /**
     * Only clear changes this; it starts at 0.
     */
    var generation = 0L
        private set

    @Synchronized
    fun merge(incoming: ChatSnapshot) {
        // Local messages not yet confirmed by the server carry negative ids and are kept at the end.
        val localPending = _snapshot.value.messages.filter { it.id < 0 }
        // A message with id 0 is in neither this list nor localPending, so a merge drops it.
        val previous = _snapshot.value
            .copy(messages = _snapshot.value.messages.filter { it.id > 0 })
        val previousById = previous.messages.associateBy { it.id }
        // Server copies lack the client key, so carry over the local key and delivery state.
        val mergedIncoming = incoming.copy(
            messages = incoming.messages.map { message ->
                val local = previousById[message.id]
                // Only fills in when the local copy has a key and the server copy has none; ids
                // new to the timeline keep the server values.
                if (local?.clientKey?.isNotBlank() == true && message.clientKey.isBlank()) {
                    message.copy(clientKey = local.clientKey, delivery = local.delivery)
                } else {
                    message
                }
            }
        )
        val merged = mergeChatSnapshot(previous, mergedIncoming)
        // Pending messages are appended after the merge, so they stay last whatever order the
        // server sends.
        _snapshot.value = merged.copy(messages = merged.messages + localPending)
    }

    @Synchronized
    fun pending(message: ChatMessage, retry: () -> Unit) {
        // A second call with the same key replaces the earlier callback but appends another
        // message.
        retries[message.clientKey] = retry
        _snapshot.value = _snapshot.value.copy(
            messages = _snapshot.value.messages + message
        )
    }

    @Synchronized
    fun replaceText(key: String, text: String) {
        _snapshot.value = _snapshot.value.copy(
            messages = _snapshot.value.messages.map { item ->
                if (item.clientKey == key && item.id < 0) item.copy(text = text) else item
            }
        )
    }

    @Synchronized
    fun delivery(key: String, status: String) {
        _snapshot.value = _snapshot.value.copy(
            messages = _snapshot.value.messages.map { item ->
                if (item.clientKey == key) item.copy(delivery = status) else item
            }
        )
    }

    @Synchronized
    fun completeCommand(key: String) {
        retries.remove(key)
        _snapshot.value = _snapshot.value.copy(
            messages = _snapshot.value.messages.filterNot { it.clientKey == key }
        )
    }

    @Synchronized
    fun acknowledge(key: String, result: ChatSendResult) {
        // A missing or non-positive id throws IllegalStateException before any state changes.
        val ackMessage = result.message
            ?.takeIf { it.id > 0 }
            ?: error("服务器未返回消息确认")
        // Drops the local copy and any earlier copy of the confirmed id, so the confirmed message
        // appears once.
        _snapshot.value = _snapshot.value.copy(
            messages = _snapshot.value.messages.filterNot { item ->
                item.clientKey == key || item.id == ackMessage.id
            }
        )
        retries.remove(key)
        // The confirmed message goes back with the client key, so later merges carry that key and
        // its delivery onto server copies.
        merge(result.chat.copy(
            messages = result.chat.messages
                .filterNot { it.id == ackMessage.id } +
                ackMessage.copy(clientKey = key, delivery = "已发送")
        ))
    }

    @Synchronized
    fun retry(key: String) {
        // The callback runs only while the message still shows the failure status that
        // deleteFailed also checks.
        val shouldRetry = _snapshot.value.messages.any {
            it.clientKey == key && it.delivery == "发送失败 · 点击重试"
        }
        // Runs while holding the lock; the lock is reentrant, so the callback may call other
        // mutators here.
        if (shouldRetry) retries[key]?.invoke()
    }

    @Synchronized
    fun deleteFailed(key: String): Boolean {
        if (key.isBlank()) {
            return false
        }

        // Only the user's own unconfirmed message in the failure status qualifies; otherwise
        // nothing changes and the result is false.
        val message = _snapshot.value.messages.firstOrNull { item ->
            item.clientKey == key &&
                item.id < 0 &&
                item.isSelf &&
                item.delivery == "发送失败 · 点击重试"
        } ?: return false

        retries.remove(key)
        _snapshot.value = _snapshot.value.copy(
            messages = _snapshot.value.messages.filterNot { it.id == message.id }
        )
        return true
    }

    @Synchronized
    fun clear() {
        generation += 1
        retries.clear()
        _snapshot.value = ChatSnapshot()
    }
}
