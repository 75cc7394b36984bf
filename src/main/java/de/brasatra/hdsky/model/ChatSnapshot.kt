/*
 * Holds one parsed chat page, with its messages, paging cursor and refresh time.
 */
package de.brasatra.hdsky.model

data class ChatSnapshot(
    val messages: List<ChatMessage> = emptyList(),
    val selfNickname: String = "社区用户",
    val lastMessageId: Long = 0,
    val hasMore: Boolean = false,
    val refreshedAtMs: Long = 0,
)
