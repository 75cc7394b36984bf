/*
 * Immutable value for one chat message; every field has a default, so callers set only what they
 * have, and the four nested objects stay null when absent.
 */
package de.brasatra.hdsky.model

/**
 * As a data class, equality and copy cover all 21 fields, so messages sharing an id but differing
 * in text are unequal.
 */
data class ChatMessage(
    val id: Long = 0, val nickname: String = "社区用户", val avatarUrl: String = "",
    val text: String = "", val createdAtMs: Long = 0, val isSelf: Boolean = false,
    val isAssistant: Boolean = false, val source: String = "app", val replyTo: ChatReply? = null,
    val roomType: String = "lobby", val gameKind: String = "", val roundId: Long = 0,
    val clientKey: String = "", val delivery: String = "", val torrent: ChatTorrentNotice? = null,
    val lottery: LotteryNotice? = null, val senderKey: String = "", val telegramFirstName: String = "",
    val telegramUsername: String = "",
    val kind: String = "text",
    val gameSignup: ChatGameSignup? = null
)
