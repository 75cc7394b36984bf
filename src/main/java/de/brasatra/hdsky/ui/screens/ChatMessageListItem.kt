package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.consecutiveChatMessages

/** List key: the client key of an own message (kept after delivery), else the server id. */
val ChatMessage.chatMessageKey: String get() = clientKey.ifBlank { id.toString() }

/** True while the end of the list is in view (within 48 dp), so new messages should scroll it. */
fun chatMessageListFollowing(listState: LazyListState, density: Density): Boolean {
    val info = listState.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull() ?: return true
    val slack = with(density) { 48.dp.roundToPx() }
    return last.index >= info.totalItemsCount - 1 && last.offset + last.size <= info.viewportEndOffset + slack
}

/** One row of the chat list; a message grouped with the one before it shows no name line. */
@Composable
fun ChatMessageListItem(
    message: ChatMessage,
    previous: ChatMessage?,
    compact: Boolean,
    onReply: (ChatMessage) -> Unit,
    signupClockMs: Long,
    onOpenSignup: ((ChatGameSignup) -> Unit)?,
) {
    ChatMessageBubble(
        message = message,
        compact = compact,
        onReply = onReply,
        first = !consecutiveChatMessages(previous, message),
        signupNowMs = signupClockMs,
        onOpenSignup = onOpenSignup,
    )
}
