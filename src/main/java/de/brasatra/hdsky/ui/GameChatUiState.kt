/*
 * Immutable value holding the chat room, message snapshot, draft text, reply target, busy flag and
 * error text.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.GameChatRoom

data class GameChatUiState(
    val room: GameChatRoom? = null,
    val chat: ChatSnapshot = ChatSnapshot(),
    val draft: String = "",
    val replyTarget: ChatMessage? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
