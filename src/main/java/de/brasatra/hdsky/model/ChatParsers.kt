/*
 * Turns server JSON into chat model objects, filling every absent field with a default instead of
 * failing. parseChat reads the chat.messages array into ChatMessage values and hands the lottery,
 * game signup and torrent parts to other parsers. parseChatSendResult reads the transfer and
 * random drop blocks, then calls parseChat twice: once on a wrapper around the single echoed
 * message, and once on the whole root for the snapshot.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

fun parseChat(root: JSONObject): ChatSnapshot {
    // A missing chat object or messages array yields an empty snapshot, not an exception.
    val chat = root.optJSONObject("chat") ?: JSONObject()
    val list = chat.optJSONArray("messages") ?: JSONArray()
    val messages = mutableListOf<ChatMessage>()
    for (i in 0 until list.length()) {
        // Array entries that are not objects are skipped, so the result can hold fewer items than
        // the array.
        val obj = list.optJSONObject(i) ?: continue
        val replyObj = obj.optJSONObject("replyTo")
        val replyTo = replyObj?.let {
            // isSelf stays null when the key is missing or JSON null, so repliesToSelf can fall
            // back to matching ids.
            ChatReply(
                id = it.optLong("id", 0L),
                nickname = it.optString("nickname", "社区用户"),
                avatarUrl = it.optString("avatarUrl", ""),
                text = it.optString("text", ""),
                isSelf = if (it.has("isSelf") && !it.isNull("isSelf")) it.optBoolean("isSelf") else null,
            )
        }
        // Lottery and torrent parts are parsed only when the raw kind matches their notice type,
        // while the stored kind falls back to text when blank.
        messages.add(
            ChatMessage(
                id = obj.optLong("id", 0L),
                nickname = obj.optString("nickname", "社区用户"),
                avatarUrl = obj.optString("avatarUrl", ""),
                text = obj.optString("text", ""),
                createdAtMs = obj.optLong("createdAtMs", 0L),
                isSelf = obj.optBoolean("isSelf", false),
                isAssistant = obj.optBoolean("isAssistant", false),
                source = obj.optString("source", "app"),
                replyTo = replyTo,
                roomType = obj.optString("roomType", "lobby"),
                gameKind = obj.optString("gameKind", ""),
                roundId = obj.optLong("roundId", 0L),
                senderKey = obj.cleanChatString("senderKey"),
                telegramFirstName = obj.cleanChatString("telegramFirstName"),
                telegramUsername = obj.cleanChatString("telegramUsername"),
                kind = obj.cleanChatString("kind").ifBlank { "text" },
                lottery = if (obj.optString("kind") == "lottery_notice") {
                    parseLotteryNotice(obj.optJSONObject("lottery"))
                } else {
                    null
                },
                gameSignup = parseChatGameSignup(obj),
                torrent = if (obj.optString("kind") == "torrent_notice") {
                    parseChatTorrentNotice(obj.optJSONObject("torrent"))
                } else {
                    null
                },
            ),
        )
    }
    return ChatSnapshot(
        messages = messages.toList(),
        selfNickname = chat.optString("selfNickname", "社区用户"),
        lastMessageId = chat.optLong("lastMessageId", 0L),
        hasMore = chat.optBoolean("hasMore", false),
        refreshedAtMs = chat.optLong("refreshedAtMs", 0L),
    )
}

/**
 * Missing keys and explicit JSON nulls both become an empty string.
 */
private fun JSONObject.cleanChatString(key: String): String =
    if (isNull(key)) "" else optString(key, "")

fun parseChatSendResult(root: JSONObject): ChatSendResult {
    val transferObj = root.optJSONObject("transfer")
    val transfer = transferObj?.let {
        ChatTransfer(
            amount = it.optLong("amount", 0L),
            recipientNickname = it.optString("recipientNickname", "社区用户"),
            fee = it.optLong("fee", 0L),
            message = it.optString("message", ""),
        )
    }
    val randomObj = root.optJSONObject("randomDrop")
    // amount 不大于 0 时视为没有掉落。
    val randomDrop = randomObj
        ?.takeIf { it.optLong("amount", 0L) > 0L }
        ?.let {
            // bonusAmount is clamped, so -5 is stored as 0.
            ChatRandomDrop(
                eventKey = it.optString("eventKey", ""),
                amount = it.optLong("amount", 0L),
                bonusAmount = it.optLong("bonusAmount", 0L).coerceAtLeast(0L),
                message = it.optString("message", ""),
            )
        }
    // 把单条 message 包成 chat.messages 结构，复用 parseChat 解析。
    val sentObj = root.optJSONObject("message")
    val sentMessage = sentObj?.let {
        val wrapper = JSONObject().put("chat", JSONObject().put("messages", JSONArray().put(it)))
        parseChat(wrapper).messages.firstOrNull()
    }
    // The snapshot is parsed from root.chat separately from the echoed message.
    return ChatSendResult(
        chat = parseChat(root),
        transfer = transfer,
        randomDrop = randomDrop,
        message = sentMessage,
    )
}
