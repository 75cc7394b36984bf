@file:JvmName("ChatGroupingKt")

package de.brasatra.hdsky.model

/**
 * Groups only text from one sender, in time order, at most 300000 ms apart.
 */
fun consecutiveChatMessages(previous: ChatMessage?, next: ChatMessage?): Boolean {
    if (previous == null || next == null) return false
    val samePerson = if (previous.isSelf && next.isSelf) {
        true
    } else {
        // A blank senderKey never matches, so unknown senders stay ungrouped.
        previous.senderKey.isNotBlank() && previous.senderKey == next.senderKey
    }
    return samePerson &&
        previous.isSelf == next.isSelf &&
        previous.kind == "text" &&
        next.kind == "text" &&
        previous.torrent == null &&
        next.torrent == null &&
        previous.lottery == null &&
        next.lottery == null &&
        previous.createdAtMs > 0 &&
        next.createdAtMs >= previous.createdAtMs &&
        next.createdAtMs - previous.createdAtMs <= 5 * 60 * 1000L
}

/**
 * Joins a fetched page into the timeline: one entry per id (the incoming copy wins), ordered by
 * id; the cursor never moves back, and the other fields come from the newer page.
 */
fun mergeChatSnapshot(previous: ChatSnapshot, incoming: ChatSnapshot): ChatSnapshot {
    val byId = LinkedHashMap<Long, ChatMessage>()
    previous.messages.forEach { byId[it.id] = it }
    incoming.messages.forEach { byId[it.id] = it }
    return incoming.copy(
        messages = byId.values.sortedBy { it.id },
        lastMessageId = maxOf(previous.lastMessageId, incoming.lastMessageId),
        refreshedAtMs = maxOf(previous.refreshedAtMs, incoming.refreshedAtMs),
    )
}
