/*
 * Renders one chat message as a row holding a bubble, with the avatar on the left for other users
 * and on the right for the user's own messages. The bubble stacks, in order, an optional name
 * header, an optional quote of the message being replied to, one body card, the send time and the
 * delivery status. The caller's first and last flags decide which bubble in a run shows the name
 * and which shows the avatar. Taps, long-presses and the delete button route either to
 * ChatTimelineStore, keyed by clientKey, or back to the caller through onReply.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.parseChatMedia
import de.brasatra.hdsky.ui.ChatTimelineStore
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.UserAvatar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * compact scales every size down, for example a 32 dp avatar instead of 44 dp and at most 250 dp
 * of bubble width instead of 340 dp. signupNowMs is only passed on to the signup card. When
 * onOpenSignup is null, a signup message falls through to the torrent, media or text body instead
 * of the card.
 */
@Composable
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
fun ChatMessageBubble(
    message: ChatMessage,
    compact: Boolean,
    onReply: (ChatMessage) -> Unit,
    first: Boolean = true,
    last: Boolean = true,
    signupNowMs: Long,
    onOpenSignup: ((ChatGameSignup) -> Unit)?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // When last is false, a spacer the same size as the avatar takes its place. This keeps
        // every bubble in a run indented to the same column while only the last one shows the
        // avatar.
        if (!message.isSelf) {
            if (last) {
                UserAvatar(
                    url = message.avatarUrl,
                    modifier = Modifier.size(if (compact) 32.dp else 44.dp),
                    textSize = if (compact) 12.sp else 16.sp,
                    fallbackName = message.nickname
                )
            } else {
                Spacer(Modifier.size(if (compact) 32.dp else 44.dp))
            }
            Spacer(Modifier.width(if (compact) 8.dp else 12.dp))
        }
        // Every tap calls ChatTimelineStore.retry with the message's clientKey, whatever the
        // delivery state is. A long-press hands the message to onReply. The weight with fill =
        // false lets the bubble shrink to short text but never push the avatar out of the row, and
        // widthIn caps its width.
        Surface(
            modifier = Modifier
                .combinedClickable(
                    onLongClick = { onReply(message) },
                    onClick = { ChatTimelineStore.retry(message.clientKey) }
                )
                .weight(1f, fill = false)
                .widthIn(max = if (compact) 250.dp else 340.dp),
            shape = RoundedCornerShape(if (compact) 12.dp else 18.dp),
            color = if (message.isSelf) HDSkyCyan.copy(alpha = .16f) else HDSkyPanel.copy(alpha = .75f),
            border = BorderStroke(1.dp, HDSkyLine.copy(alpha = .6f))
        ) {
            Column(
                modifier = Modifier.padding(
                    horizontal = if (compact) 10.dp else 14.dp,
                    vertical = if (compact) 7.dp else 9.dp
                ),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only the first bubble of a run gets the name header. For own messages the
                // nickname gets a fixed prefix. The Telegram badge appears only when source is
                // exactly "telegram".
                if (first) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RainbowChatName(
                            if (message.isSelf) "我 · ${message.nickname}" else message.nickname,
                            compact, Modifier.weight(1f, fill = false)
                        )
                        if (message.source == "telegram") {
                            TelegramNameBadge(message.telegramFirstName)
                        }
                    }
                }
                // The quote is drawn only when replyTo is non-null. If parseChatMedia recognises
                // the quoted text, it renders as reply-sized media; otherwise it is cut to two
                // lines with an ellipsis.
                message.replyTo?.let { replyTo ->
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .heightIn(min = 28.dp)
                                .background(HDSkyCyan)
                        )
                        Column(
                            modifier = Modifier.padding(start = 7.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "回复 ${replyTo.nickname}",
                                color = HDSkyCyan,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            if (parseChatMedia(replyTo.text) != null) {
                                ChatMediaContent(replyTo.text, reply = true)
                            } else Text(
                                replyTo.text,
                                color = HDSkyText,
                                fontSize = 11.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The body shows exactly one kind of content, checked in this order: lottery, then
                // signup, then torrent, then media, then plain text. A message with both a lottery
                // and a torrent shows only the lottery card. torrent is copied into a local val so
                // that the null check smart-casts it.
                val torrent = message.torrent
                if (message.lottery != null) {
                    LotteryNoticeCard(message.lottery, message.text)
                } else if (message.gameSignup != null && onOpenSignup != null) {
                    ChatSignupCard(message.gameSignup, signupNowMs, onOpenSignup)
                } else if (torrent != null) {
                    ChatTorrentCard(torrent, compact)
                } else {
                    if (parseChatMedia(message.text) != null) {
                        ChatMediaContent(
                            message.text,
                            onLongClick = { onReply(message) }
                        )
                    } else Text(
                        message.text,
                        color = HDSkyText,
                        fontSize = if (compact) 12.sp else 14.sp
                    )
                }
                // formatChatTime returns an empty string for a missing timestamp, so this Text can
                // render blank.
                Text(
                    formatChatTime(message.createdAtMs),
                    color = HDSkyMuted,
                    fontSize = 10.sp
                )
                if (message.delivery.isNotBlank()) {
                    Text(message.delivery, color = HDSkyMuted, fontSize = 11.sp)
                }
                // The delete button appears only for the user's own unsent message, marked by a
                // negative id and a non-blank clientKey. The delivery text must also equal that
                // exact failure label, so any change to the label text must be made in both
                // places.
                if (message.isSelf && message.id < 0 && message.clientKey.isNotBlank() && message.delivery == "发送失败 · 点击重试") {
                    TextButton(onClick = {
                        ChatTimelineStore.deleteFailed(message.clientKey)
                    }) { Text("删除失败消息", fontSize = 11.sp) }
                }
            }
        }
        // Mirrors the left-side layout for the user's own messages: the gap comes first, then the
        // avatar or a spacer of the same size.
        if (message.isSelf) {
            Spacer(Modifier.width(if (compact) 8.dp else 12.dp))
            if (last) {
                UserAvatar(
                    url = message.avatarUrl,
                    modifier = Modifier.size(if (compact) 32.dp else 44.dp),
                    textSize = if (compact) 12.sp else 16.sp,
                    fallbackName = message.nickname
                )
            } else {
                Spacer(Modifier.size(if (compact) 32.dp else 44.dp))
            }
        }
    }
}

/**
 * Timestamps of zero or below return an empty string. Otherwise the time is formatted as 24-hour
 * hours and minutes in the device's default time zone, for example 14:05. A new SimpleDateFormat
 * is created on each call.
 */
private fun formatChatTime(timestampMs: Long): String {
    if (timestampMs <= 0) return ""
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestampMs))
}
