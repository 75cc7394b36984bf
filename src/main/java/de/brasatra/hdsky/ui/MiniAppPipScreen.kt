/*
 * Renders a compact floating window with a draggable title bar and two sections, games and chat,
 * that the user switches between. The chosen section and game are read and written through the
 * load and save helpers that take the context, so a later window can start from the same choice.
 * This screen keeps only the current section in saveable state and forwards every user action to
 * the caller's callbacks. Chat polling follows the section: it is switched on only while chat is
 * shown and switched off when the screen leaves composition.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.ChatComposer
import de.brasatra.hdsky.ui.screens.ChatMessageList
import de.brasatra.hdsky.ui.screens.LotteryChatHost
import de.brasatra.hdsky.ui.screens.LotteryDialogs

/**
 * Keys accepted in tabRequest; each maps to one MiniAppSection in the request effect below.
 */
private const val TAB_GAMES = "games"

private const val TAB_CHAT = "chat"

@Composable
fun MiniAppPipScreen(
    state: PortalUiState,
    panelOpacity: Float,
    onClose: () -> Unit,
    onOpenMain: () -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onDraftChange: (String) -> Unit,
    onSendChat: () -> Unit,
    onConsumeRandomDropNotice: () -> Unit = {},
    onReplyChat: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onChatPollingChanged: (Boolean) -> Unit,
    onPrepareMiniApp: (GameKind, (GameKind) -> Unit) -> Unit,
    tabRequest: String? = null,
    onTabRequestConsumed: () -> Unit = {},
    onMoveWindow: (dx: Float, dy: Float) -> Unit = { _, _ -> },
    showWindowControls: Boolean = false
) {
    val context = LocalContext.current
    
    // Lottery dialogs are only shown for signed-in users
    if (state.authenticated) LotteryDialogs()

    // The starting section comes from loadMiniAppSection, and rememberSaveable keeps the user's
    // later choice across recomposition and configuration changes instead of reloading it.
    var tab by rememberSaveable { mutableStateOf(loadMiniAppSection(context)) }

    // Prepare mini app when authenticated
    LaunchedEffect(state.authenticated) {
        // The effect reruns whenever the authenticated flag changes, and when signed out it
        // returns at once, so preparation only starts with a session.
        if (!state.authenticated) return@LaunchedEffect
        // The last stored game is passed in; when the caller invokes the callback with a game,
        // that game is stored along with the section showing at that moment.
        onPrepareMiniApp(loadMiniAppGame(context)) { game ->
            saveMiniAppGame(context, game)
            saveMiniAppSection(context, tab)
        }
    }

    // Manage polling based on active tab
    LaunchedEffect(tab) {
        // Keyed on tab, so switching from GAMES to CHAT sends true and switching back sends false;
        // any other section also sends false.
        onChatPollingChanged(tab == MiniAppSection.CHAT)
    }

    LaunchedEffect(tabRequest) {
            // A request string such as "chat" moves to the matching section; an unknown string
            // leaves the section unchanged, but it is still saved and consumed.
            tabRequest?.let {
            when (it) {
                TAB_GAMES -> tab = MiniAppSection.GAMES
                    TAB_CHAT -> tab = MiniAppSection.CHAT
            }
            saveMiniAppSection(context, tab)
            // The effect only reruns when tabRequest changes, so the same value sent twice in a
            // row would not fire again until the caller changes it.
            onTabRequestConsumed()
        }
    }

    // Ensure polling stops when window is closed or screen is disposed
    DisposableEffect(Unit) {
        onDispose {
            // Pairs with the tab effect: without it, leaving the screen while on CHAT would leave
            // polling switched on.
            onChatPollingChanged(false)
        }
    }

    // The opacity is clamped so the panel never gets too faint: 0.2 becomes 0.45, and 1.3 becomes
    // 1.
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = panelOpacity.coerceIn(0.45f, 1f))
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The title area is the drag handle for moving the window
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .pointerInput(Unit) {
                            // Each drag change is consumed so other gesture handlers do not also
                            // react, and its x and y deltas go to onMoveWindow.
                            detectDragGestures { change, drag ->
                                change.consume(); onMoveWindow(drag.x, drag.y)
                            }
                        }
                ) {
                    Text("HDSky 小程序", color = HDSkyText, fontSize = 13.sp)
                    Text(
                        "拖动标题栏移动 · 拖动右下角↘缩放",
                        color = HDSkyMuted,
                        fontSize = 9.sp
                    )
                }
                TextButton(onClick = onClose, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                    Text("关闭", maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }

            // A section picked here updates state and is saved at once, so the stored section
            // matches what is on screen.
            MiniPrimaryNavigation(tab, { next ->
                tab = next
                saveMiniAppSection(context, next)
            })

            // Both sections take the remaining height through weight; any other section value
            // draws nothing here.
            when (tab) {
                // A selected game is forwarded and also stored, so the next preparation starts
                // with it; the full-page button reuses onOpenMain.
                MiniAppSection.GAMES -> MiniGameCenter(
                    state = state,
                    modifier = Modifier.weight(1f),
                    onSelectGame = { selected ->
                        onSelectGame(selected)
                        saveMiniAppGame(context, selected)
                    },
                    onGameAction = onGameAction,
                    onHorseAction = onHorseAction,
                    onHorseRaceAction = onHorseRaceAction,
                    onOpenGames = onOpenMain
                )
                MiniAppSection.CHAT -> MiniPipChat(
                    state = state,
                    modifier = Modifier.weight(1f),
                    onDraftChange = onDraftChange,
                    onSend = onSendChat,
                    onReply = onReplyChat,
                    onCancelReply = onCancelReply,
                    onOpenChat = onOpenMain
                )
                else -> {}
            }
            }
            // The corner marker is a 30dp glyph in the bottom-right corner, drawn only when
            // showWindowControls is true.
            if (showWindowControls) Box(
                modifier = Modifier.align(Alignment.BottomEnd)
                    .size(30.dp)
                    ,
                contentAlignment = Alignment.Center
            ) { Text("↘", color = HDSkyCyan, fontSize = 18.sp) }
            // Drawn last inside the Box so the notice sits over the content at the top; dismissing
            // it calls onConsumeRandomDropNotice.
            state.randomDropNotice?.let { RandomDropNotice(it, onConsumeRandomDropNotice, Modifier.align(Alignment.TopCenter)) }
        }
    }
}


/**
 * Lays out the compact chat section: a line naming the speaker, the message list filling the spare
 * height with a lottery overlay in its top-end corner, the reply-aware composer, and a button that
 * opens the full page through onOpenChat.
 */
@Composable
private fun MiniPipChat(
    state: PortalUiState,
    modifier: Modifier = Modifier,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onOpenChat: () -> Unit
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // A blank nickname, empty or only whitespace, falls back to a fixed default label.
            val nickname = state.chat.selfNickname.ifBlank { "社区用户" }
            Text("以 $nickname 发言", color = HDSkyMuted, fontSize = 9.sp, modifier = Modifier.weight(1f))
        }
        
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            ChatMessageList(
                messages = state.chat.messages,
                modifier = Modifier.fillMaxSize(),
                compact = true,
                onReply = onReply
            )
            // Shares the Box with the list and is aligned top-end after it, so it overlays the
            // messages.
            LotteryChatHost(Modifier.align(Alignment.TopEnd), false)
        }

        ChatComposer(
            draft = state.chatDraft,
            busy = state.chatBusy,
            onDraftChange = onDraftChange,
            onSend = onSend,
            compact = true,
            replyTarget = state.chatReplyTarget,
            onCancelReply = onCancelReply
        )
        
        // The button uses the background color at 0.72 alpha so it stands apart from the panel.
        Button(
            onClick = onOpenChat,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = 0.72f))
        ) { Text("打开完整页面", maxLines = 1, style = MaterialTheme.typography.labelSmall) }
    }
}
