/*
 * Bundles the chat UI state, its open and collapsed flags, and the callbacks for toggling,
 * collapsing, picking a room, tracking activity, drafting, sending, refreshing and replying, so
 * one value carries the chat wiring.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.ui.GameChatUiState

data class TexasChatBindings(
    val state: GameChatUiState,
    val open: Boolean,
    val collapsed: Boolean,
    val toggle: (Boolean) -> Unit,
    val collapse: (Boolean) -> Unit,
    val room: (GameChatRoom) -> Unit,
    val active: (Boolean) -> Unit,
    val draft: (String) -> Unit,
    val send: () -> Unit,
    val refresh: () -> Unit,
    val reply: (ChatMessage) -> Unit,
    val cancelReply: () -> Unit,
)
