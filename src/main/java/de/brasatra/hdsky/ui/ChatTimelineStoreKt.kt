/*
 * Maps a game-room chat message to its GameChatRoom, handling "texas" separately, otherwise
 * parsing gameKind as a GameKind name; returns null for non-game rooms or unknown kinds.
 */
@file:JvmName("ChatTimelineStoreKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind

fun gameChatRoomForMessage(message: ChatMessage): GameChatRoom? {
    if (message.roomType != "game") return null

    if (message.gameKind.equals("texas", ignoreCase = true)) {
        return GameChatRoom.texas(message.roundId)
    }

    val kind = runCatching {
        GameKind.valueOf(message.gameKind.uppercase())
    }.getOrNull() ?: return null

    return GameChatRoom(kind, message.roundId)
}
