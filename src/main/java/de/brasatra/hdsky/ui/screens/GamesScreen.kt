/*
 * Shows either a games lobby or one focused game surface (detail, table, dice, scratch or Texas),
 * chosen by the caller's `focused` flag and by saveable local `surface` and `tableRoundId` state.
 * Effects react to focus changes, lobby entry strings, notification routes and pending
 * auto-signups to move between surfaces. They also tell the chat, dice and scratch controllers
 * which surface is live and poll leaderboards while focused. `openTable` is shared by the lobby
 * and detail screens and either joins a table through a callback or selects the game and round
 * directly. `shouldReturnFromMissingTable` decides when an open table has lost its round, so the
 * screen falls back to the detail view after a short delay.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.NotificationRoute
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.DiceForumBindings
import de.brasatra.hdsky.ui.GameChatUiState
import de.brasatra.hdsky.ui.GameLeaderboardUiState
import de.brasatra.hdsky.ui.GameLobbyUiState
import de.brasatra.hdsky.ui.ScratchController
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Holds only three pieces of local state: `surface`, `tableRoundId` and `autoSignupEntryPending`.
 * Everything else comes from `state` or is pushed out through callbacks. When `focused` is false
 * the lobby is drawn and `surface` is ignored for content. When it is true, `surface` picks which
 * screen fills the box above the optional chat dock.
 */
@Composable
fun GamesScreen(
    state: PortalUiState,
    avatarPath: String?,
    focused: Boolean,
    onFocusedChange: (Boolean) -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onAction: (String, Long, Long) -> Unit,
    onJoinTable: (GameKind, Long, Long, (Boolean) -> Unit) -> Unit,
    onSetGameAutoSignup: (GameKind, Boolean, Long, Long, Int, (Boolean) -> Unit) -> Unit,
    onSetGameAutoStart: (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit,
    chatOpen: Boolean,
    chatCollapsed: Boolean,
    onChatToggle: (Boolean) -> Unit,
    onChatCollapsedChange: (Boolean) -> Unit,
    onSelectRound: (GameKind, Long) -> Unit,
    onEmote: (String, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    gameChatState: GameChatUiState,
    gameLobbyState: GameLobbyUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    onRefreshLobby: () -> Unit,
    onRefreshLeaderboards: () -> Unit,
    onGameChatRoom: (GameKind, Long) -> Unit,
    onTexasChatRoom: (GameChatRoom) -> Unit,
    onGameChatActive: (Boolean) -> Unit,
    onGameChatDraftChange: (String) -> Unit,
    onGameChatSend: () -> Unit,
    onGameChatRefresh: () -> Unit,
    onGameChatReply: (ChatMessage) -> Unit,
    onGameChatCancelReply: () -> Unit,
    onConsumeNotificationRoute: () -> Unit,
    dice: DiceForumBindings,
    scratch: ScratchController,
    initialLobbyEntry: String? = null,
    freeSpinPrefill: Int? = null,
    onConsumeFreeSpinPrefill: () -> Unit = {},
    onConsumeLobbyEntry: () -> Unit = {},
    onWalletRefresh: () -> Unit = {}
) {
    val context = LocalContext.current
    // Saved across configuration changes, so a rotated device keeps showing the same surface;
    // DETAIL is both the default and the fallback.
    var surface by rememberSaveable { mutableStateOf(GameSurface.DETAIL) }
    // A value of 0 means no table is chosen. The same id is used as the chat room id on the TABLE
    // surface and as the round whose disappearance triggers the return to detail.
    var tableRoundId by rememberSaveable { mutableLongStateOf(0L) }
    // Keyed on the selected game, so switching games discards any pending auto-signup entry and
    // starts again at false.
    var autoSignupEntryPending by rememberSaveable(state.selectedGame) {
        mutableStateOf(false)
    }
    // Only these three kinds get game chat. `shouldReturnFromMissingTable` uses the same set, so
    // missing-table handling applies only to chat-enabled games.
    val chatEnabled = state.selectedGame == GameKind.ZHAJINHUA ||
        state.selectedGame == GameKind.SHOWHAND ||
        state.selectedGame == GameKind.TENHALF
    // Lobby entries take effect only once the screen is focused. Each recognised value switches
    // the surface and is then consumed, so the effect does not fire again. Null or any other
    // string leaves the surface alone and is not consumed.
    LaunchedEffect(initialLobbyEntry, focused) {
        if (!focused) return@LaunchedEffect
        when (initialLobbyEntry) {
            "detail" -> {
                surface = GameSurface.DETAIL
                onConsumeLobbyEntry()
            }
            "dice" -> {
                surface = GameSurface.DICE
                onConsumeLobbyEntry()
            }
            "texas" -> {
                surface = GameSurface.TEXAS
                onConsumeLobbyEntry()
            }
            "scratch" -> {
                surface = GameSurface.SCRATCH
                onConsumeLobbyEntry()
            }
        }
    }
    // The window is kept awake only while focused and actually taking part in the selected game's
    // current snapshot.
    val activity = context.findActivity()
    val selectedGameSnapshot = state.game
    val keepGamePlaying = focused &&
        selectedGameSnapshot != null &&
        isParticipatingInGame(state.selectedGame, selectedGameSnapshot)
    EmbyPlayerWindowEffects(
        activity = activity,
        keepScreenOn = keepGamePlaying
    )
    // Clearing the round id as well as the surface also moves the chat room back to round 0
    // through the chat effect below.
    val returnToGameDetail = {
        surface = GameSurface.DETAIL
        tableRoundId = 0L
    }
    // Losing focus resets to DETAIL, drops any pending auto-signup navigation and refreshes the
    // lobby that is about to be shown. This also runs on first composition whenever the screen
    // starts unfocused.
    LaunchedEffect(focused) {
        if (!focused) {
            surface = GameSurface.DETAIL
            tableRoundId = 0L
            autoSignupEntryPending = false
            onRefreshLobby()
        }
    }
    // Refreshes once at once and then every minute while focused. A change in `focused` cancels
    // this coroutine, which ends the loop.
    LaunchedEffect(focused) {
        if (!focused) return@LaunchedEffect
        onRefreshLeaderboards()
        while (isActive) {
            delay(LEADERBOARD_REFRESH_INTERVAL_MS)
            onRefreshLeaderboards()
        }
    }

    // Points game chat at the right room. For example, on TABLE with `tableRoundId` 42 the room is
    // (selected kind, 42), while on DETAIL it is (selected kind, 0). When focused on TEXAS nothing
    // is set here, because TexasScreen receives its own room and activity callbacks.
    LaunchedEffect(focused, state.selectedGame, surface, tableRoundId, chatOpen) {
        if (focused && surface == GameSurface.TEXAS) return@LaunchedEffect
        when (surface) {
            GameSurface.DICE, GameSurface.SCRATCH -> onGameChatActive(false)
            else -> {
                if (!chatEnabled) {
                    onGameChatActive(false)
                    return@LaunchedEffect
                }
                val roundId = if (surface == GameSurface.TABLE) tableRoundId else 0L
                onGameChatRoom(state.selectedGame, roundId)
                // `chatEnabled` is already true on this path, so chat activity simply follows
                // `chatOpen`.
                onGameChatActive(chatOpen && chatEnabled)
            }
        }
    }
    // `onDispose` sends false before every re-run and when the screen leaves composition. The
    // following call then sets the current value, so dice is active only while focused on DICE.
    DisposableEffect(focused, surface) {
        dice.onScreenActive(focused && surface == GameSurface.DICE)
        onDispose { dice.onScreenActive(false) }
    }
    // Falls back to 0 when no account is loaded; the same value is passed as the Texas uid and the
    // scratch account uid.
    val scratchAccountUid = state.account?.hdskyUid ?: 0L

    // Also keyed on the account uid, so an account switch turns scratch off and back on for the
    // new user.
    DisposableEffect(focused, surface, state.account?.hdskyUid) {
        scratch.setActive(focused && surface == GameSurface.SCRATCH)
        onDispose { scratch.setActive(false) }
    }
    // A game notification jumps straight to that round's table, even from the lobby, and forces
    // focus on. It is consumed so it is not replayed; other route types are ignored.
    LaunchedEffect(state.notificationRoute) {
        val route = state.notificationRoute as? NotificationRoute.Game ?: return@LaunchedEffect
        surface = GameSurface.TABLE
        tableRoundId = route.roundId
        onFocusedChange(true)
        onConsumeNotificationRoute()
    }
    // Completes an auto-signup that was just enabled. It waits on DETAIL until the snapshot
    // reports the user as joined and has a positive table id. `selectedTableId` is preferred over
    // `roundId`, so selectedTableId 0 and roundId 17 opens round 17. The flag is cleared before
    // navigating so the jump happens once.
    LaunchedEffect(
        focused,
        surface,
        state.selectedGame,
        autoSignupEntryPending,
        state.game?.selfJoined,
        state.game?.roundId,
        state.game?.selectedTableId
    ) {
        if (
            !focused ||
            surface != GameSurface.DETAIL ||
            !autoSignupEntryPending
        ) return@LaunchedEffect
        val snapshot = state.game ?: return@LaunchedEffect
        if (!snapshot.selfJoined) return@LaunchedEffect
        val targetRoundId = snapshot.selectedTableId.takeIf { it > 0 }
            ?: snapshot.roundId.takeIf { it > 0 }
            ?: return@LaunchedEffect
        autoSignupEntryPending = false
        tableRoundId = targetRoundId
        onSelectRound(state.selectedGame, targetRoundId)
        surface = GameSurface.TABLE
        onFocusedChange(true)
    }
    // Turns game chat off whenever this screen leaves composition, regardless of which surface was
    // showing.
    DisposableEffect(Unit) {
        onDispose { onGameChatActive(false) }
    }

    // At most one of these handlers is enabled at a time. Back on a table goes to the game's
    // detail view, while back on dice leaves focus for the lobby.
    BackHandler(enabled = focused && surface == GameSurface.TABLE) {
        returnToGameDetail()
    }
    BackHandler(enabled = focused && surface == GameSurface.DICE) {
        onFocusedChange(false)
    }
    // The keys include the listed table round ids and the newest history entry, so the check
    // re-runs as lobby data or settlements arrive. If any key changes during the 600 ms wait, this
    // coroutine is cancelled and the check runs again, so a round that reappears in time is not
    // left.
    LaunchedEffect(
        focused,
        surface,
        state.selectedGame,
        tableRoundId,
        state.game?.roundId,
        state.game?.selectedTableId,
        state.game?.tables?.map { it.roundId },
        state.game?.history?.firstOrNull()?.id
    ) {
        if (focused && surface == GameSurface.TABLE) {
            val shouldReturn = shouldReturnFromMissingTable(
                kind = state.selectedGame,
                roundId = tableRoundId,
                game = state.game
            )
            if (shouldReturn) {
                delay(MISSING_TABLE_RETURN_DELAY_MS)
                returnToGameDetail()
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The weight gives the content all height not taken by the chat dock below it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Each lobby callback sets the target surface before turning focus on, so the focused
            // branch renders the chosen screen right away. Texas leaves `tableRoundId` unchanged.
            if (!focused) {
                GameLobbyScreen(
                    state = state,
                    lobbyState = gameLobbyState,
                    chatOpen = chatOpen,
                    chatEnabled = chatEnabled,
                    onChatToggle = onChatToggle,
                    onOpenGame = { kind ->
                        surface = GameSurface.DETAIL
                        tableRoundId = 0L
                        onSelectGame(kind)
                        onFocusedChange(true)
                    },
                    onOpenDice = {
                        surface = GameSurface.DICE
                        tableRoundId = 0L
                        onFocusedChange(true)
                    },
                    onOpenScratch = {
                        surface = GameSurface.SCRATCH
                        tableRoundId = 0L
                        onFocusedChange(true)
                    },
                    onOpenTexas = {
                        surface = GameSurface.TEXAS
                        onFocusedChange(true)
                    },
                    onOpenTable = { kind, table, join, joinAmount ->
                        openTable(
                            kind = kind,
                            table = table,
                            join = join,
                            joinAmount = joinAmount,
                            onSelectGame = onSelectGame,
                            onSelectRound = onSelectRound,
                            onJoinTable = onJoinTable,
                            onFocusedChange = onFocusedChange,
                            setSurface = { surface = it },
                            setRoundId = { tableRoundId = it }
                        )
                    },
                    onCreateTable = { kind, roundId ->
                        onSelectGame(kind)
                        onAction("start", roundId, 0L)
                        onFocusedChange(true)
                    },
                    onStartHorseRace = { roundId ->
                        onSelectGame(GameKind.HORSE)
                        onHorseRaceAction("start", roundId)
                        onFocusedChange(true)
                    },
                    onWalletRefresh = onWalletRefresh
                )
            } else when (surface) {
                // Texas gets its own chat bindings, including the room and activity callbacks,
                // which is why the chat effect above skips this surface.
                GameSurface.TEXAS -> TexasScreen(
                    uid = scratchAccountUid,
                    onBack = { onFocusedChange(false) },
                    refreshWallet = onWalletRefresh,
                    chat = TexasChatBindings(
                        state = gameChatState,
                        open = chatOpen,
                        collapsed = chatCollapsed,
                        toggle = onChatToggle,
                        collapse = onChatCollapsedChange,
                        room = onTexasChatRoom,
                        active = onGameChatActive,
                        draft = onGameChatDraftChange,
                        send = onGameChatSend,
                        refresh = onGameChatRefresh,
                        reply = onGameChatReply,
                        cancelReply = onGameChatCancelReply
                    )
                )
                // Collected inside this branch, so scratch state is observed only while the
                // scratch surface is shown.
                GameSurface.SCRATCH -> ScratchScreen(
                    state = scratch.state.collectAsState().value,
                    walletBalance = state.wallet.balance,
                    onBack = { onFocusedChange(false) },
                    onRefresh = scratch::refresh,
                    onCardAction = scratch::action,
                    accountUid = scratchAccountUid
                )
                GameSurface.DICE -> DiceForumScreen(
                    state = dice.state,
                    onBack = { onFocusedChange(false) },
                    onOpenResources = dice.onOpenResources,
                    onRefresh = dice.onRefresh,
                    onToggleBet = dice.onToggleBet,
                    onAmountChange = dice.onAmountChange,
                    onSubmitBets = dice.onSubmitBets,
                    onAutoRoundsChange = dice.onAutoRoundsChange,
                    onToggleAutoPause = dice.onToggleAutoPause,
                    onStartAutoBet = dice.onStartAutoBet,
                    onPauseAutoBet = dice.onPauseAutoBet,
                    onStopAutoBet = dice.onStopAutoBet,
                    onConsumeMessage = dice.onConsumeMessage,
                    onConsumeError = dice.onConsumeError
                )
                // `onShowRound` with null goes back to detail. Otherwise it switches the table to
                // the given round and reselects it for the current game.
                GameSurface.TABLE -> GameTableScreen(
                    state = state,
                    avatarPath = avatarPath,
                    roundId = tableRoundId,
                    chatOpen = chatOpen,
                    onBack = returnToGameDetail,
                    onShowRound = { roundId ->
                        if (roundId == null) {
                            returnToGameDetail()
                        } else {
                            tableRoundId = roundId
                            onSelectRound(state.selectedGame, roundId)
                            surface = GameSurface.TABLE
                            onFocusedChange(true)
                        }
                    },
                    onSetChatOpen = { open -> onChatToggle(open) },
                    onAction = onAction,
                    onEmote = onEmote
                )
                else -> GameDetailScreen(
                    state = state,
                    gameLeaderboardState = gameLeaderboardState,
                    onSetAutoSignup = {
                            kind,
                            enabled,
                            chips,
                            targetBalance,
                            chipChangePercent,
                            onComplete
                        ->
                        onSetGameAutoSignup(
                            kind,
                            enabled,
                            chips,
                            targetBalance,
                            chipChangePercent
                        ) { success ->
                            // A successful enable waits for the join and then opens the table
                            if (success) autoSignupEntryPending = enabled
                            // The caller is notified whether or not the change succeeded; only the
                            // pending-entry flag depends on success.
                            onComplete(success)
                        }
                    },
                    onSetAutoStart = onSetGameAutoStart,
                    chatOpen = chatOpen,
                    onBack = { onFocusedChange(false) },
                    onSetChatOpen = { open -> onChatToggle(open) },
                    onOpenTable = { kind, table, join, joinAmount ->
                        openTable(
                            kind = kind,
                            table = table,
                            join = join,
                            joinAmount = joinAmount,
                            onSelectGame = onSelectGame,
                            onSelectRound = onSelectRound,
                            onJoinTable = onJoinTable,
                            onFocusedChange = onFocusedChange,
                            setSurface = { surface = it },
                            setRoundId = { tableRoundId = it }
                        )
                    },
                    onAction = onAction,
                    onHorseAction = onHorseAction,
                    onHorseRaceAction = onHorseRaceAction,
                    freeSpinsOnEntry = freeSpinPrefill,
                    onFreeSpinsConsumed = onConsumeFreeSpinPrefill,
                    onRefresh = { onSelectGame(state.selectedGame) }
                )
            }
        }
        // In the lobby the dock follows the chat toggle alone. When focused it is also hidden on
        // dice, scratch and Texas, which have no dock here. Its room round is the table id only on
        // TABLE, and 0 otherwise.
        val showChatDock = if (!focused) {
            chatOpen && chatEnabled
        } else {
            chatOpen && chatEnabled &&
                surface != GameSurface.DICE &&
                surface != GameSurface.SCRATCH &&
                surface != GameSurface.TEXAS
        }
        if (showChatDock) {
            // The collapsed dock is 152 dp tall and the expanded one 278 dp; the game content
            // above it shrinks to fit.
            GameChatDock(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (chatCollapsed) 152.dp else 278.dp),
                kind = state.selectedGame,
                roundId = if (focused && surface == GameSurface.TABLE) tableRoundId else 0L,
                state = gameChatState,
                collapsed = chatCollapsed,
                onToggleCollapsed = { onChatCollapsedChange(!chatCollapsed) },
                onDraftChange = onGameChatDraftChange,
                onSend = onGameChatSend,
                onRefresh = onGameChatRefresh,
                onReply = onGameChatReply,
                onCancelReply = onGameChatCancelReply
            )
        }
    }
}

/**
 * Opens a table from either the lobby or the detail screen, writing into the caller's state
 * through `setSurface` and `setRoundId`.
 */
private fun openTable(
    kind: GameKind,
    table: GameTable,
    join: Boolean,
    joinAmount: Long,
    onSelectGame: (GameKind) -> Unit,
    onSelectRound: (GameKind, Long) -> Unit,
    onJoinTable: (GameKind, Long, Long, (Boolean) -> Unit) -> Unit,
    onFocusedChange: (Boolean) -> Unit,
    setSurface: (GameSurface) -> Unit,
    setRoundId: (Long) -> Unit
) {
    // The round id is recorded first, even if a join then fails, so `tableRoundId` can change
    // while the surface stays put.
    setRoundId(table.roundId)
    // Joining happens only when asked and when the table itself offers "join". This path skips
    // selecting the game and round and navigates only if the callback reports success.
    if (join && table.action == "join") {
        onJoinTable(kind, table.roundId, joinAmount) { joined ->
            if (joined) {
                setSurface(GameSurface.TABLE)
                onFocusedChange(true)
            }
        }
        return
    }
    // The non-join path selects the game before the round, so the round lookup runs against the
    // right game.
    onSelectGame(kind)
    onSelectRound(kind, table.roundId)
    setSurface(GameSurface.TABLE)
    onFocusedChange(true)
}

/**
 * Returns true only for a chat-enabled kind with a positive round id and a loaded snapshot, when
 * that round is neither current, selected, listed among tables, nor settled in history. For
 * example, round 42 with `game.roundId` 40, tables [40, 41] and no settlement returns true.
 */
fun shouldReturnFromMissingTable(
    kind: GameKind,
    roundId: Long,
    game: GameSnapshot?
): Boolean {
    if (
        kind != GameKind.ZHAJINHUA &&
        kind != GameKind.SHOWHAND &&
        kind != GameKind.TENHALF
    ) {
        return false
    }
    if (roundId <= 0L || game == null) return false
    if (game.roundId == roundId || game.selectedTableId == roundId) return false
    if (game.tables.orEmpty().any { it.roundId == roundId }) return false
    return settlementForRound(game.history, roundId, "") == null
}

/**
 * Leaderboard polling period while focused: 60 seconds.
 */
private const val LEADERBOARD_REFRESH_INTERVAL_MS = 60_000L

/**
 * Grace period before leaving a table whose round is missing, giving lobby or history updates a
 * chance to restart the check.
 */
private const val MISSING_TABLE_RETURN_DELAY_MS = 600L
