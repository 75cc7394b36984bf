/*
 * Shows a floating mini-app overlay above the rest of the screen: a small round bubble at the
 * top-end corner that, when tapped, opens a panel you can drag and resize, with a games section
 * and a chat section. The panel's section, position and size start from stored values and are kept
 * in saveable state. Every composition clamps them to the current screen before use.
 * FloatingMiniApp owns that layout state and converts the pixel drag deltas that MiniAppPanel
 * reports from its title area and corner handle into dp. MiniAppPanel then hosts either the game
 * center or MiniChatCenter under a shared navigation row. Chat polling is switched on only while
 * the panel is open on the chat section.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.ChatComposer
import de.brasatra.hdsky.ui.screens.ChatMessageList
import de.brasatra.hdsky.ui.screens.LotteryChatHost

/**
 * Keeps the expanded flag, section and dp layout in rememberSaveable state. It derives clamped
 * "safe" values from them on each layout pass and hands MiniAppPanel the move and resize callbacks
 * that update and persist that layout.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FloatingMiniApp(
    state: PortalUiState,
    playerVisible: Boolean,
    onOpenTab: (AppTab) -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onDraftChange: (String) -> Unit,
    onSendChat: () -> Unit,
    onReplyChat: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onChatPollingChanged: (Boolean) -> Unit,
    onPrepareMiniApp: (GameKind, (GameKind) -> Unit) -> Unit,
    panelOpacity: Float,
    onLongPressSystemOverlay: () -> Unit,
    onHidePermanently: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Always starts collapsed on a fresh composition; rememberSaveable only restores it across
    // recreation, and it is not read from storage like the values below.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Seeded from storage; tab changes below only update this saveable state.
    var currentSection by rememberSaveable { mutableStateOf(loadMiniAppSection(context)) }
    // Position and size are in dp and may hold non-finite values, so every reader goes through
    // isFinite checks and clamping instead of using them directly.
    var panelX by rememberSaveable { mutableFloatStateOf(loadMiniAppPanelX(context)) }
    var panelY by rememberSaveable { mutableFloatStateOf(loadMiniAppPanelY(context)) }
    var panelWidthDp by rememberSaveable { mutableFloatStateOf(loadMiniAppPanelWidth(context)) }
    var panelHeightDp by rememberSaveable { mutableFloatStateOf(loadMiniAppPanelHeight(context)) }

    // Keyed on both values, so the effect reruns on every change and reports true only for the
    // pair (expanded, CHAT). Collapsing the panel while it is on chat, or switching it to games,
    // reports false.
    LaunchedEffect(expanded, currentSection) {
        onChatPollingChanged(expanded && currentSection == MiniAppSection.CHAT)
    }
    // Leaving composition cancels the LaunchedEffect without another call, so this final false is
    // what stops polling when the overlay is removed.
    DisposableEffect(Unit) {
        onDispose { onChatPollingChanged(false) }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().zIndex(10f)) {
        // maxWidth and maxHeight are Dp, so these floats and every bound below are dp values, not
        // pixels.
        val screenWidth = maxWidth.value
        val screenHeight = maxHeight.value
        // The margin is taken from both sides, which is why each bound subtracts margin * 2f.
        val margin = 6f
        val collapsedSize = 29.dp
        // With the player visible, the bubble sits lower and further in, and it is drawn at half
        // alpha further down.
        val collapsedTopPadding = if (playerVisible) 72.dp else 8.dp
        val collapsedEndPadding = if (playerVisible) 24.dp else 20.dp
        // The floor of 240 (and 280 for height) matches the minimum panel size. On a screen
        // narrower than 252 dp the panel can extend past the edge instead of shrinking below the
        // minimum.
        val maxPanelWidth = (screenWidth - margin * 2f).coerceAtLeast(240f)
        val maxPanelHeight = (screenHeight - margin * 2f).coerceAtLeast(280f)
        // Example: a 360 dp screen gives maxPanelWidth 348, so a stored width of 400 becomes 348;
        // a NaN width falls back to 300.
        val safePanelWidth = if (panelWidthDp.isFinite()) panelWidthDp.coerceIn(240f, maxPanelWidth) else 300f.coerceAtMost(maxPanelWidth)
        val safePanelHeight = if (panelHeightDp.isFinite()) panelHeightDp.coerceIn(280f, maxPanelHeight) else 340f.coerceAtMost(maxPanelHeight)
        // Largest offset that keeps the panel inside the margins. Example: screen 360 and width
        // 300 give 360 - 300 - 12 = 48. If the panel is as wide as allowed, this is 0.
        val maxPanelX = (screenWidth - safePanelWidth - margin * 2f).coerceAtLeast(0f)
        val maxPanelY = (screenHeight - safePanelHeight - margin * 2f).coerceAtLeast(0f)
        // A missing or non-finite X puts the panel at the right edge. A non-finite Y falls back to
        // 72 dp, capped by maxPanelY.
        val safePanelX = if (panelX.isFinite()) panelX.coerceIn(0f, maxPanelX) else maxPanelX
        val safePanelY = if (panelY.isFinite()) panelY.coerceIn(0f, maxPanelY) else 72f.coerceAtMost(maxPanelY)

        if (expanded) {
            // The move and resize lambdas re-clamp the stored values before adding a delta, so a
            // value left out of range, for example after the screen shrank, does not absorb part
            // of the drag. Resize then recomputes the X and Y limits from the new size, because
            // maxPanelX and maxPanelY were computed for the old size. Example: screen 360, width
            // 300, X 48; widening to 340 gives a limitedMaxX of 8, so X moves to 8. Both lambdas
            // save the layout on every delta.
            MiniAppPanel(
                state = state,
                section = currentSection,
                panelWidth = safePanelWidth.dp,
                panelHeight = safePanelHeight.dp,
                panelOpacity = panelOpacity,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(safePanelX.dp, safePanelY.dp),
                onTabChange = { currentSection = it },
                onClose = { expanded = false },
                onOpenTab = onOpenTab,
                onSelectGame = onSelectGame,
                onGameAction = onGameAction,
                onHorseAction = onHorseAction,
                onHorseRaceAction = onHorseRaceAction,
                onDraftChange = onDraftChange,
                onSendChat = onSendChat,
                onReplyChat = onReplyChat,
                onCancelReply = onCancelReply,
                onMoveWindow = { deltaX, deltaY ->
                    // Drag deltas arrive in pixels; the panel layout is kept in dp.
                    val deltaXDp = with(density) { deltaX.toDp().value }
                    val deltaYDp = with(density) { deltaY.toDp().value }
                    val currentX = if (panelX.isFinite()) panelX.coerceIn(0f, maxPanelX) else safePanelX
                    val currentY = if (panelY.isFinite()) panelY.coerceIn(0f, maxPanelY) else safePanelY
                    panelX = (currentX + deltaXDp).coerceIn(0f, maxPanelX)
                    panelY = (currentY + deltaYDp).coerceIn(0f, maxPanelY)
                    saveMiniAppPanelLayout(context, panelX, panelY, safePanelWidth, safePanelHeight)
                },
                onResizeWindow = { deltaWidth, deltaHeight ->
                    val deltaWidthDp = with(density) { deltaWidth.toDp().value }
                    val deltaHeightDp = with(density) { deltaHeight.toDp().value }
                    val currentWidth = if (panelWidthDp.isFinite()) panelWidthDp.coerceIn(240f, maxPanelWidth) else safePanelWidth
                    val currentHeight = if (panelHeightDp.isFinite()) panelHeightDp.coerceIn(280f, maxPanelHeight) else safePanelHeight
                    panelWidthDp = (currentWidth + deltaWidthDp).coerceIn(240f, maxPanelWidth)
                    panelHeightDp = (currentHeight + deltaHeightDp).coerceIn(280f, maxPanelHeight)
                    val limitedMaxX = (screenWidth - panelWidthDp - margin * 2f).coerceAtLeast(0f)
                    val limitedMaxY = (screenHeight - panelHeightDp - margin * 2f).coerceAtLeast(0f)
                    val currentX = if (panelX.isFinite()) panelX.coerceIn(0f, maxPanelX) else safePanelX
                    val currentY = if (panelY.isFinite()) panelY.coerceIn(0f, maxPanelY) else safePanelY
                    panelX = currentX.coerceIn(0f, limitedMaxX)
                    panelY = currentY.coerceIn(0f, limitedMaxY)
                    saveMiniAppPanelLayout(context, panelX, panelY, panelWidthDp, panelHeightDp)
                },
                onHidePermanently = onHidePermanently
            )
        } else {
            // Collapsed state: a tap opens the panel and a long press goes to
            // onLongPressSystemOverlay instead.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = collapsedTopPadding, end = collapsedEndPadding)
                    .size(collapsedSize)
                    .clip(CircleShape)
                    .combinedClickable(
                        onLongClick = onLongPressSystemOverlay,
                        onClick = {
                            if (currentSection == MiniAppSection.GAMES) {
                                // Only the games section triggers preparation, always with DICE.
                                // The first time, the callback records the opening under the
                                // "games" key; after that, a no-op callback is passed. The
                                // expanded flag is set right away in either case, without waiting
                                // for that callback.
                                if (hasMiniAppOpenedBefore(context, "games")) {
                                    onPrepareMiniApp(GameKind.DICE, {})
                                } else {
                                    onPrepareMiniApp(GameKind.DICE, {
                                        markMiniAppOpened(context, "games")
                                    })
                                }
                            }
                            expanded = true
                        }
                    )
                    .alpha(if (playerVisible) 0.5f else 1f),
                color = HDSkyCyan.copy(alpha = 0.92f),
                shape = CircleShape,
                tonalElevation = 0.dp,
                shadowElevation = 4.dp,
                border = BorderStroke(0.5.dp, HDSkyText.copy(alpha = 0.6f))
            ) {
                miniBubbleLabel()
            }
        }
    }
}

/**
 * Draws the panel at the given size and offset. It routes header drags to onMoveWindow and corner
 * drags to onResizeWindow, and shows the selected section's content below the navigation row.
 */
@Composable
private fun MiniAppPanel(
    state: PortalUiState,
    section: MiniAppSection,
    panelWidth: Dp,
    panelHeight: Dp,
    panelOpacity: Float,
    modifier: Modifier,
    onTabChange: (MiniAppSection) -> Unit,
    onClose: () -> Unit,
    onOpenTab: (AppTab) -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onDraftChange: (String) -> Unit,
    onSendChat: () -> Unit,
    onReplyChat: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onMoveWindow: (Float, Float) -> Unit,
    onResizeWindow: (Float, Float) -> Unit,
    onHidePermanently: (() -> Unit)? = null
) {
    // The pointerInput blocks below are keyed on Unit and never restart. These wrappers let the
    // running gestures always call the latest lambdas, which capture fresh bounds such as
    // maxPanelX, rather than the ones from the first composition.
    val currentMoveWindow by rememberUpdatedState(onMoveWindow)
    val currentResizeWindow by rememberUpdatedState(onResizeWindow)

    // Opacity is clamped to 0.45..1, so a setting of 0.2 still draws at 0.45 and the panel never
    // becomes nearly invisible.
    Surface(
        modifier = modifier
            .width(panelWidth)
            .height(panelHeight),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = panelOpacity.coerceIn(0.45f, 1f)),
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.38f))
    ) {
        // A Box so that the resize handle can overlap the bottom-end corner of the content column.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only this title column receives the move gesture; its weight makes it take
                    // all the row width that the buttons leave free.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .pointerInput(Unit) {
                                // The deltas from miniAppPanelMoveGesture are passed on unchanged;
                                // the pixel-to-dp conversion and clamping happen in the
                                // FloatingMiniApp lambda.
                                miniAppPanelMoveGesture(onMoveWindow = { x, y -> currentMoveWindow(x, y) })
                            },
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Text(
                            text = "HDSky 小程序",
                            color = HDSkyText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "拖动标题栏移动 · 拖动右下角↘缩放",
                            color = HDSkyMuted,
                            fontSize = 9.sp
                        )
                    }
                    // The hide button appears only when the caller supplies a hide callback.
                    if (onHidePermanently != null) {
                        TextButton(
                            onClick = onHidePermanently,
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                        ) {
                            hidePermanentlyLabel()
                        }
                    }
                    Button(
                        onClick = onClose,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = 0.62f))
                    ) {
                        closeLabel()
                    }
                }

                MiniPrimaryNavigation(
                    selected = section,
                    onSelect = onTabChange
                )

                // Sections other than GAMES and CHAT render nothing under the navigation row.
                when (section) {
                    // Modifier.weight(1f) gives the section all the height left after the header
                    // and navigation rows.
                    MiniAppSection.GAMES -> MiniGameCenter(
                        state = state,
                        modifier = Modifier.weight(1f),
                        onSelectGame = onSelectGame,
                        onGameAction = onGameAction,
                        onHorseAction = onHorseAction,
                        onHorseRaceAction = onHorseRaceAction,
                        onOpenGames = { onOpenTab(AppTab.GAMES) }
                    )

                    MiniAppSection.CHAT -> MiniChatCenter(
                        state = state,
                        modifier = Modifier.weight(1f),
                        onDraftChange = onDraftChange,
                        onSend = onSendChat,
                        onReply = onReplyChat,
                        onCancelReply = onCancelReply,
                        onOpenChat = { onOpenTab(AppTab.CHAT) }
                    )

                    else -> {}
                }
            }

            // The 56 dp handle sits at the bottom-end corner with zIndex 2, so it stays above the
            // section content and receives its drags first.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(HDSkyBackground.copy(alpha = 0.2f))
                    .zIndex(2f)
                    .pointerInput(Unit) {
                        // The deltas from miniAppPanelResizeGesture go through
                        // currentResizeWindow, which resizes from the current clamped size and
                        // then pulls the offset back inside the new bounds.
                        miniAppPanelResizeGesture(onResizeWindow = { x, y -> currentResizeWindow(x, y) })
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "↘",
                    color = HDSkyCyan,
                    fontSize = 18.sp
                )
            }
        }
    }
}

/**
 * Compact chat view. It reads messages, draft, busy flag and reply target from state and sends
 * every edit, send and reply action back through the callbacks, so what it shows is whatever state
 * holds.
 */
@Composable
private fun MiniChatCenter(
    state: PortalUiState,
    modifier: Modifier,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onOpenChat: () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank nickname falls back to the generic "社区用户" label rather than showing an empty
            // name.
            Text(
                text = "以 ${state.chat.selfNickname.ifBlank { "社区用户" }} 发言",
                modifier = Modifier.weight(1f),
                color = HDSkyMuted,
                fontSize = 10.sp
            )
        }
        // The weighted Box takes all the height between the nickname row and the composer; the
        // lottery host is overlaid at its top-end corner above the message list.
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            ChatMessageList(
                messages = state.chat.messages,
                modifier = Modifier.fillMaxSize(),
                compact = true,
                onReply = onReply
            )
            LotteryChatHost(
                modifier = Modifier.align(Alignment.TopEnd),
                standalone = false
            )
        }
        // The draft text shown here comes only from state.chatDraft, so typing appears only after
        // onDraftChange updates state.
        ChatComposer(
            draft = state.chatDraft,
            busy = state.chatBusy,
            onDraftChange = onDraftChange,
            onSend = onSend,
            compact = true,
            replyTarget = state.chatReplyTarget,
            onCancelReply = onCancelReply
        )
        // This only calls onOpenTab(AppTab.CHAT); it does not change the panel's expanded state
        // here.
        Button(
            onClick = onOpenChat,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = 0.72f))
        ) {
            openChatLabel()
        }
    }
}
