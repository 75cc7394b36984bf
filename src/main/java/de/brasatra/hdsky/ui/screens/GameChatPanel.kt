/*
 * Compose UI for in-game chat: a header for a focused game screen and a dock that shows either a
 * short preview or the full chat. None of these composables keep their own state. Values arrive as
 * parameters or through GameChatUiState, and every user action goes back out through a callback,
 * so the caller owns chatOpen, collapsed, the draft and the reply target. The header shows the
 * chat switch for three game kinds only. The dock's collapsed preview uses chatMessagePreview,
 * which turns a message into one line of text and replaces media messages with bracketed labels
 * found by parseChatMedia.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.parseChatMedia
import de.brasatra.hdsky.ui.GameChatUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Stateless switch with a label. The Switch shows chatOpen and passes the requested new value to
 * onChatToggle. If the caller does not update chatOpen, the switch stays where it was. The icon is
 * cyan while chat is open and muted otherwise.
 */
@Composable
fun GameChatToggle(
    chatOpen: Boolean,
    onChatToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Outlined.ChatBubbleOutline,
            contentDescription = null,
            tint = if (chatOpen) HDSkyCyan else HDSkyMuted
        )
        Text(
            text = "聊天",
            color = HDSkyText,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 6.dp)
        )
        Switch(
            checked = chatOpen,
            onCheckedChange = onChatToggle
        )
    }
}

/**
 * Top bar with a back button, the game icon and name, a subtitle, and an optional chat switch.
 * onBack and onChatToggle are passed straight to the controls.
 */
@Composable
fun FocusedGameHeader(
    kind: GameKind,
    roundId: Long,
    chatOpen: Boolean,
    onBack: () -> Unit,
    onChatToggle: (Boolean) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = HDSkyPanel.copy(alpha = 0.98f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.65f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
            }
            Text(gameIcon(kind), fontSize = 24.sp)
            // weight(1f) lets the name column take the width left over, which pushes the chat
            // switch to the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    gameName(kind),
                    color = HDSkyText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // Only a positive roundId counts as a table. For example, roundId 42 gives "牌桌
                // #42", while 0 or a negative value shows the channel label.
                Text(
                    if (roundId > 0L) "牌桌 #$roundId" else "游戏频道",
                    color = HDSkyMuted,
                    fontSize = 11.sp
                )
            }
            // For any other GameKind no switch is drawn, so chatOpen and onChatToggle have no
            // effect there.
            if (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND || kind == GameKind.TENHALF) {
                GameChatToggle(chatOpen = chatOpen, onChatToggle = onChatToggle)
            }
        }
    }
}

/**
 * Bottom chat panel with two layouts chosen by collapsed. By default title is built by roomTitle
 * from kind and roundId, but a caller can pass its own.
 */
@Composable
fun GameChatDock(
    modifier: Modifier,
    kind: GameKind,
    roundId: Long,
    state: GameChatUiState,
    collapsed: Boolean,
    onToggleCollapsed: () -> Unit,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onRefresh: () -> Unit,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    title: String = roomTitle(kind, roundId)
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = HDSkyPanel.copy(alpha = 0.99f),
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.30f))
    ) {
        if (collapsed) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = title,
                        color = HDSkyText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    IconButton(onClick = onToggleCollapsed) {
                        Icon(Icons.Outlined.ExpandLess, contentDescription = "展开聊天")
                    }
                }
                // takeLast returns the whole list when it has fewer than three messages. With no
                // messages the preview box is still drawn, just empty.
                val recent = state.chat.messages.takeLast(3)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = HDSkyCyan.copy(alpha = 0.18f),
                    border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.58f))
                ) {
                    // Compact preview of the latest messages while the dock is collapsed
                    Column {
                        recent.forEach { message ->
                            ChatPreviewRow(chatMessagePreview(message))
                        }
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("游戏保持运行，可边玩边聊", color = HDSkyMuted, fontSize = 10.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onToggleCollapsed) {
                            Icon(Icons.Outlined.ExpandMore, contentDescription = "收起聊天")
                        }
                        // Refresh is disabled while state.busy is true, so no new refresh can be
                        // started from here until busy clears.
                        IconButton(onClick = onRefresh, enabled = !state.busy) {
                            Icon(Icons.Outlined.Refresh, contentDescription = "刷新聊天")
                        }
                    }
                }
                // The error line takes space only when state.error is non-null.
                state.error?.let {
                    Text(it, color = HDSkyDanger, fontSize = 11.sp)
                }
                // In expanded mode every message is passed to the list, not just the last three.
                // weight(1f) gives the list the height left between the header row and the
                // composer.
                ChatMessageList(
                    messages = state.chat.messages,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    compact = true,
                    onReply = onReply
                )
                // The composer reads the draft, busy flag, reply target and room from the same
                // state object. Text edits, sending and cancelling a reply go back through
                // callbacks, so the caller must write these changes into GameChatUiState.
                ChatComposer(
                    draft = state.draft,
                    busy = state.busy,
                    onDraftChange = onDraftChange,
                    onSend = onSend,
                    compact = true,
                    replyTarget = state.replyTarget,
                    onCancelReply = onCancelReply,
                    mediaRoom = state.room
                )
            }
        }
    }
}

/**
 * Each preview line has a fixed 22dp height and shows one line that ends in an ellipsis when too
 * long. Three rows therefore always take the same space, whatever the message length.
 */
@Composable
private fun ChatPreviewRow(text: String) {
    Text(
        text = text,
        color = HDSkyText,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .padding(horizontal = 8.dp, vertical = 2.dp)
    )
}

/**
 * Builds one line in the form "name：content". A blank nickname is replaced by a default label.
 */
private fun chatMessagePreview(message: ChatMessage): String {
    val name = message.nickname.ifBlank { "社区用户" }
    val media = parseChatMedia(message.text)
    val text = when {
        // Plain text has its newlines turned into spaces so it fits on one line. For example,
        // "hi\nthere" becomes "hi there".
        media == null -> message.text.replace('\n', ' ')
        // The order of checks matters. An uploaded media message gets the image label even if its
        // id starts with "gif-". Only non-uploaded media is then sorted into the GIF or sticker
        // label by its id prefix.
        media.uploaded -> "[图片]"
        media.id.startsWith("gif-") -> "[GIF]"
        else -> "[贴纸]"
    }
    // The separator is a full-width colon. For example, a blank nickname with text "ok" gives
    // "社区用户：ok".
    return "$name：$text"
}

/**
 * Joins gameName(kind) with a table or channel suffix, using the same positive-roundId rule as the
 * header. For example, roundId 7 adds " · 牌桌 #7".
 */
fun roomTitle(kind: GameKind, roundId: Long): String =
    gameName(kind) + if (roundId > 0L) " · 牌桌 #$roundId" else " · 游戏频道"
