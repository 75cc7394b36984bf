/*
 * Builds the Compose UI for the HDSky public chat room: a titled card holding the message list and
 * a composer below it. ChatScreen keeps no state of its own; it reads everything from
 * PortalUiState and hands user actions back through callbacks. ChatMessageList filters optional
 * lobby signup notices according to a shell preference, tracks whether the user sits at the
 * bottom, and scrolls to the newest message only when following or when an own optimistic message
 * appears. ChatComposer edits a caller-owned draft capped at 240 chars, toggles an emoji/media
 * picker, shows the reply target, and routes Ctrl+V to an image paste handler that ChatImageButton
 * registers.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.parseChatMedia
import de.brasatra.hdsky.ui.ChatMediaSending
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.LotteryStore
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.rememberShellPreferenceStore

/**
 * Emoji offered by EmojiPicker; the 24 entries are chunked by 8 there, giving three rows.
 */
private val EMOJI_OPTIONS = listOf(
    "😀", "😂", "😍", "😎", "🤔", "😭", "😡", "😱",
    "🙌", "👍", "👏", "❤️", "🎉", "🔥", "👀", "🎮",
    "🐎", "🃏", "💰", "✨", "🙏", "🤝", "💪", "✅"
)

@Composable
fun ChatScreen(
    state: PortalUiState,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onWalletRefresh: () -> Unit = {},
    onOpenSignup: ((ChatGameSignup) -> Unit)? = null,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // weight(1f) lets the card take the column's remaining height, while heightIn keeps it
            // at least 340dp even on short screens.
            SectionCard(modifier = Modifier.weight(1f).heightIn(min = 340.dp), cornerRadius = 0.dp, tinted = Color.Transparent) {
                Column(modifier = Modifier.fillMaxSize().padding(vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(modifier = Modifier.padding(horizontal = 18.dp)) {
                        // The status label switches to the syncing text while state.chatBusy is
                        // true.
                        SectionTitle("HDSky 公共聊天室", "默认昵称 · 长按消息可回复", if (state.chatBusy) "同步中" else "在线")
                    }
                    // Without an account the uid falls back to 0L, and the same fallback goes to
                    // the message list. The overlay supplies the modifier the list must use
                    // through the listModifier lambda parameter.
                    RedPacketChatOverlay(
                        uid = state.account?.hdskyUid ?: 0L,
                        onWalletRefresh = onWalletRefresh,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    ) { listModifier ->
                        SecretaryChatMessages(
                            messages = state.chat.messages,
                            uid = state.account?.hdskyUid ?: 0L,
                            onReply = onReply,
                            onWalletRefresh = onWalletRefresh,
                            modifier = listModifier,
                            signupServerTimeMs = state.chat.refreshedAtMs,
                            onOpenSignup = onOpenSignup,
                        )
                    }
                    // No mediaRoom is passed here, so media sent from this composer goes out with
                    // a null room.
                    Box(modifier = Modifier.padding(horizontal = 18.dp)) {
                        ChatComposer(
                            draft = state.chatDraft,
                            busy = state.chatBusy,
                            onDraftChange = onDraftChange,
                            onSend = onSend,
                            compact = false,
                            replyTarget = state.chatReplyTarget,
                            onCancelReply = onCancelReply,
                            onOpenLottery = { LotteryStore.activateEntry() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders messages with auto-follow; listState defaults to a remembered one, so callers that pass
 * their own can drive scrolling from outside.
 */
@Composable
fun ChatMessageList(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onReply: (ChatMessage) -> Unit = {},
    listState: LazyListState = rememberLazyListState(),
    signupServerTimeMs: Long = 0L,
    onOpenSignup: ((ChatGameSignup) -> Unit)? = null,
) {
    val shellPrefs = rememberShellPreferenceStore().state.collectAsState()
    val showSignupLobbyNotices = shellPrefs.value.chatGameNotices
    // The filter runs again only when the message list or the chatGameNotices preference changes.
    // With the preference off, only assistant messages in the "lobby" room of kind
    // "game_signup_notice" are dropped.
    val displayMessages = remember(messages, showSignupLobbyNotices) {
        if (showSignupLobbyNotices) {
            messages
        } else {
            messages.filterNot {
                it.isAssistant &&
                    it.roomType == "lobby" &&
                    it.kind == "game_signup_notice"
            }
        }
    }
    // A signup clock is requested only when at least one shown message carries gameSignup data,
    // and it is seeded from the server refresh time.
    val needSignupClock = displayMessages.any { it.gameSignup != null }
    val signupClockMs = rememberSignupTime(signupServerTimeMs, needSignupClock)
    // This identifies the newest message by its clientKey, or by its id as text when clientKey is
    // blank: a message with an empty clientKey and id 42 yields "42". The scroll effect below
    // restarts only when this value changes.
    val lastKey = displayMessages.lastOrNull()?.let { it.clientKey.ifBlank { it.id.toString() } }
    // Starts as true, so the first non-empty load jumps to the end.
    val followBottom = remember { mutableStateOf(true) }
    val density = LocalDensity.current
    // snapshotFlow re-reads chatMessageListFollowing whenever the list's scroll state changes and
    // mirrors the result into followBottom. The effect restarts if the list state or density is
    // replaced.
    LaunchedEffect(listState, density) {
        snapshotFlow { chatMessageListFollowing(listState, density) }
            .collect { following -> followBottom.value = following }
    }
    // Holds the message keys seen on the previous scroll pass, so a freshly added optimistic
    // message can be told apart from ones already shown.
    val previousKeys = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Scroll to the newest message while following the bottom, or when an own message was just sent.
    LaunchedEffect(lastKey) {
        val nextKeys = displayMessages.map { it.clientKey.ifBlank { it.id.toString() } }.toSet()
        // An own message counts as new and optimistic when its id is negative, it has a non-blank
        // clientKey, and that key was not present last pass. On the first pass the set is empty,
        // so any such message qualifies.
        val hasNewSelfOptimistic = displayMessages.any { message ->
            message.isSelf &&
                message.id < 0 &&
                message.clientKey.isNotBlank() &&
                !previousKeys.value.contains(message.clientKey)
        }
        // The emptiness guard matters because lastIndex is -1 for an empty list.
        if (displayMessages.isNotEmpty() && (followBottom.value || hasNewSelfOptimistic)) {
            listState.scrollToItem(displayMessages.lastIndex)
        }
        // This is updated after the check, so the next pass compares against this pass's keys.
        previousKeys.value = nextKeys
    }

    // The empty placeholder returns early, but only after the effects above are registered, so
    // following resumes once messages arrive.
    if (displayMessages.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text("还没有消息，来打个招呼吧。", color = HDSkyMuted, fontSize = if (compact) 12.sp else 14.sp)
        }
        return
    }

    LazyColumn(
        modifier = modifier,
        state = listState,
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
    ) {
        // Items are keyed by each message's chatMessageKey, which lets the LazyColumn keep
        // per-item state when messages are inserted or reordered.
        items(
            count = displayMessages.size,
            key = { index -> displayMessages[index].chatMessageKey },
        ) { index ->
            val message = displayMessages[index]
            // The preceding message is passed along, or null for the first item, so the item can
            // render relative to it.
            ChatMessageListItem(
                message = message,
                previous = displayMessages.getOrNull(index - 1),
                compact = compact,
                onReply = onReply,
                signupClockMs = signupClockMs,
                onOpenSignup = onOpenSignup,
            )
        }
    }
}

/**
 * The draft lives with the caller; the composer keeps only the picker-open flag and the
 * paste-handler slot.
 */
@Composable
fun ChatComposer(
    draft: String,
    busy: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    compact: Boolean = false,
    replyTarget: ChatMessage? = null,
    onCancelReply: () -> Unit = {},
    mediaRoom: GameChatRoom? = null,
    onOpenLottery: (() -> Unit)? = null,
) {
    val emojiOpen = remember { mutableStateOf(false) }
    // A remembered one-slot array holds the image paste function registered by ChatImageButton.
    // Writing into it causes no recomposition, and the key handler always reads the latest
    // registration.
    val pasteImageRef = remember { arrayOfNulls<(() -> Boolean)?>(1) }
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ChatCommandSuggestions(draft = draft, change = onDraftChange)
        if (emojiOpen.value) {
            ChatMediaPicker(
                compact,
                {
                    // The picked emoji is appended and the result cut to the same 240-Char limit
                    // as typing: a 238-char draft plus a two-Char emoji stays whole at 240.
                    EmojiPicker(compact = compact, onSelect = { emoji ->
                        onDraftChange((draft + emoji).take(240))
                        emojiOpen.value = false
                    })
                },
                { item ->
                    ChatMediaSending.send(context, item.text, replyTarget, mediaRoom)
                    // Media items are sent straight away instead of going into the draft, so the
                    // reply is cleared and the picker closed afterwards.
                    onCancelReply()
                    emojiOpen.value = false
                },
            )
        }
        // The reply bar is hidden while the picker is open, to keep the area above the input to
        // one panel.
        val showReplyBar = replyTarget != null && !emojiOpen.value
        if (showReplyBar) {
            val target = replyTarget
            if (target != null) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = HDSkyBackground.copy(alpha = 0.7f)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.width(3.dp).heightIn(min = 28.dp).background(HDSkyCyan))
                    Column(modifier = Modifier.weight(1f).padding(start = 7.dp)) {
                        Text("回复 ${target.nickname}", color = HDSkyCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        // A reply target that parses as chat media is previewed in reply mode;
                        // plain text is shown as one ellipsized line.
                        if (parseChatMedia(target.text) != null) {
                            ChatMediaContent(text = target.text, reply = true)
                        } else {
                            Text(target.text, color = HDSkyText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    TextButton(onClick = onCancelReply) { Text("取消") }
                }
            }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = { onDraftChange(it.take(240)) },
                modifier = Modifier
                    .weight(1f)
                    // Ctrl+V hands over to the registered image paste handler; Enter sends, Shift+Enter does not.
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Only key-down events are handled; every other event passes through
                            // to the text field.
                            return@onPreviewKeyEvent false
                        }
                        when {
                            // Ctrl+V is consumed only when a handler is registered and reports it
                            // handled an image. Otherwise the event falls through to the field's
                            // normal text paste.
                            event.isCtrlPressed && event.key == Key.V ->
                                pasteImageRef[0]?.invoke() == true
                            // Enter without Shift sends and consumes the key only when the draft
                            // has non-blank text. A blank draft, or Shift+Enter, leaves the key to
                            // the multi-line field.
                            event.key == Key.Enter && !event.isShiftPressed -> {
                                if (draft.trim().isNotEmpty()) {
                                    onSend()
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    },
                label = { Text(if (compact) "说点什么" else "发送消息") },
                placeholder = { Text("${draft.length}/240", color = HDSkyMuted) },
                leadingIcon = {
                    ChatImageButton(
                        { pasteImage -> pasteImageRef[0] = pasteImage },
                        onOpenLottery,
                        { bytes ->
                            ChatMediaSending.send(context, "", replyTarget, mediaRoom, png = bytes)
                            // After an image is sent the reply target is cleared, the same way as
                            // after a media item.
                            onCancelReply()
                        },
                    )
                },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            emojiOpen.value = !emojiOpen.value
                        },
                    ) {
                        Text("😊", fontSize = if (compact) 18.sp else 20.sp)
                    }
                },
                singleLine = false,
                maxLines = if (compact) 2 else 4,
                minLines = 1,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            )
            // Closes the picker before sending. It uses the same non-blank rule as the Enter
            // shortcut, so both paths accept the same drafts.
            Button(
                onClick = { emojiOpen.value = false; onSend() },
                enabled = draft.trim().isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
            ) {
                Text("发送")
            }
        }
    }
}

@Composable
private fun EmojiPicker(
    compact: Boolean,
    onSelect: (String) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = 0.94f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.7f)),
    ) {
        Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Each row of eight emoji is spread evenly across the picker's width.
            EMOJI_OPTIONS.chunked(8).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each cell is a fixed square, smaller in compact mode, and clicking it passes
                    // that emoji to onSelect.
                    row.forEach { emoji ->
                        Box(
                            modifier = Modifier
                                .size(if (compact) 29.dp else 34.dp)
                                .clickable { onSelect(emoji) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                emoji,
                                fontSize = if (compact) 18.sp else 21.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
