/*
 * Compose UI for the Texas poker game: a compact lobby card, a full screen that switches between a
 * channel view and a table view, and a leaderboard block. The lobby card and the full screen each
 * bind the TexasViewModel to the given uid while they are composed and call monitor whenever the
 * lifecycle is at least STARTED. Both then render from the collected TexasUiState snapshot. User
 * actions go to the model's perform, start or cancel methods, each given refreshWallet, and the UI
 * reacts when the snapshot changes rather than to the calls' results.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameLeaderboardSnapshot
import de.brasatra.hdsky.model.parsePair
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.TexasUiState
import de.brasatra.hdsky.ui.TexasViewModel
import de.brasatra.hdsky.ui.formatNumber

/**
 * Lobby card for the game. The header button calls onOpen directly. The inner join and bet buttons
 * first send a request and set opening, and the screen is opened only after the server reports the
 * user as joined.
 */
@Composable
fun TexasLobbyEntry(
    onOpen: () -> Unit,
    uid: Long = 0,
    refreshWallet: () -> Unit = {}
) {
    // viewModel() is scoped to the nearest ViewModelStoreOwner, so under the same owner this card
    // and TexasScreen share one model instance and one state flow.
    val model: TexasViewModel = viewModel()
    val state by model.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current
    var amount by rememberSaveable { mutableStateOf("") }
    var opening by remember { mutableStateOf(false) }
    // Keyed on uid, so a uid change disposes the old effect, which unbinds, before binding the new
    // uid. Leaving composition unbinds as well.
    DisposableEffect(uid) {
        model.bind(uid)
        onDispose { model.unbind() }
    }
    // repeatOnLifecycle cancels monitor when the owner drops below STARTED and restarts it on
    // return, so polling stops while the app is in the background.
    LaunchedEffect(uid, lifecycle) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.monitor(uid) }
    }
    val selfJoined = state.snapshot?.game?.selfJoined
    // opening is set by the join and bet clicks. Navigation waits until no request is busy and the
    // snapshot has selfJoined true. The flag is cleared before onOpen so a later recomposition
    // cannot open the screen twice. If a request ends without selfJoined becoming true, opening
    // stays set until the cancel button clears it.
    LaunchedEffect(opening, state.busy, selfJoined) {
        if (opening && !state.busy && state.snapshot?.game?.selfJoined == true) {
            opening = false
            onOpen()
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.68f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("♠ 德州扑克", color = HDSkyText, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                    Text("公牌对决 · TG 同局", color = HDSkyMuted, fontSize = 12.sp)
                }
                Button(
                    onClick = onOpen,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp)
                ) { Text("加入") }
            }
            // An active round offers only the server-listed "join" action, and only if actionMeta
            // contains it. Otherwise the user enters a buy-in and starts the round shown by
            // roundId. The amount is passed to start as raw text.
            state.snapshot?.game?.let { game ->
                when {
                    game.active -> {
                        Text(
                            "#${game.roundId} · ${game.phase} · ${game.players.size} 人 · 奖池 ${formatNumber(game.pot)}",
                            color = HDSkyGold
                        )
                        game.actionMeta.firstOrNull { it.key == "join" }?.let { action ->
                            Button(
                                onClick = {
                                    opening = true
                                    model.perform(action, game.roundId, refreshWallet)
                                },
                                enabled = !state.busy && state.pending == null
                            ) { Text("加入") }
                        }
                    }
                    else -> Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            value = amount,
                            onValueChange = { amount = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("买入 · #${game.roundId}") },
                            singleLine = true
                        )
                        Button(
                            onClick = {
                                opening = true
                                model.start(game.roundId, amount, refreshWallet)
                            },
                            enabled = !state.busy && state.pending == null,
                            colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold)
                        ) { Text("下注") }
                    }
                }
            }
            // error and message are independent, so both lines can show at once.
            if (state.error.isNotBlank()) {
                Text(state.error, color = HDSkyDanger)
            }
            if (state.message.isNotBlank()) {
                Text(state.message, color = HDSkyCyan)
            }
            // Clearing opening here keeps a cancelled join or start from navigating if selfJoined
            // later flips.
            state.pending?.let { pending ->
                TextButton(
                    onClick = {
                        opening = false
                        model.cancel(pending, refreshWallet)
                    },
                    enabled = !state.busy
                ) { Text("取消") }
            }
        }
    }
}

/**
 * Full game screen. table switches between the channel view (overview, players, history,
 * leaderboard) and the table view (bet drawer plus persistent drawers). observed pins the round
 * whose chat and settlement the table follows.
 */
@Composable
fun TexasScreen(
    uid: Long,
    onBack: () -> Unit,
    refreshWallet: () -> Unit = {},
    chat: TexasChatBindings? = null
) {
    val model: TexasViewModel = viewModel()
    val state by model.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current
    // Every rememberSaveable here is keyed on uid, so switching users resets the table flag,
    // buy-in text, observed round and dismissed settlement id.
    var table by rememberSaveable(uid) { mutableStateOf(false) }
    var amount by rememberSaveable(uid) { mutableStateOf("") }
    // Not saved across recreation. The history effect below derives it again, because shown is
    // saved and keeps a dismissed entry from returning.
    var settlement by remember(uid) { mutableStateOf<GameHistoryEntry?>(null) }
    var observed by rememberSaveable(uid) { mutableLongStateOf(0L) }
    var shown by rememberSaveable(uid) { mutableStateOf("") }
    DisposableEffect(uid) {
        model.bind(uid)
        onDispose { model.unbind() }
    }
    LaunchedEffect(uid, lifecycle) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.monitor(uid) }
    }
    val game = state.snapshot?.game
    // At the table the chat follows the observed round, falling back to the live one.
    val chatRound = if (table) observed.takeIf { it > 0L } ?: game?.roundId ?: 0L else 0L
    // Re-runs when the chat round or the open flag changes. It moves the chat to the round's room,
    // where 0 is used outside the table, and reports whether the chat panel is open.
    LaunchedEffect(chatRound, chat?.open) {
        chat?.room?.invoke(GameChatRoom.texas(chatRound))
        chat?.active?.invoke(chat.open)
    }
    // On leaving composition the chat is marked inactive, whatever its open state was.
    DisposableEffect(Unit) { onDispose { chat?.active?.invoke(false) } }
    // Joining a round on the server moves the screen into table mode and pins observed to that
    // round. The effect is keyed on roundId, so joining a new round re-pins it. When not joined,
    // the old observed value is kept.
    LaunchedEffect(game?.selfJoined, game?.roundId) {
        if (game?.selfJoined == true) {
            table = true
            observed = game.roundId
        }
    }
    LaunchedEffect(game?.history, table) {
        // Looks for a settlement only at the table, with a known round, and while no dialog is
        // showing. The effect runs again whenever the history list or table changes.
        if (!table || observed <= 0L || settlement != null) return@LaunchedEffect
        settlement = game?.history.orEmpty().firstOrNull {
            // For observed 42, this matches an id of "42", an id ending in "-42", or a title
            // containing "#42" not followed by another digit. An entry whose id equals shown was
            // already dismissed and is skipped.
            it.id != shown &&
                (it.id == observed.toString() || it.id.endsWith("-$observed") || Regex("#$observed(?!\\d)").containsMatchIn(it.title))
        }
    }
    // The first back press leaves the table view and the next one leaves the screen. The on-screen
    // back button uses the same rule.
    BackHandler {
        if (table) table = false else onBack()
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = {
                if (table) table = false else onBack()
            }) {
                Text(if (table) "‹ 返回德州频道" else "‹ 返回大厅")
            }
            TextButton(onClick = { model.refreshNow() }) { Text("刷新") }
            chat?.let { GameChatToggle(it.open, it.toggle) }
        }
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // The two-pane channel layout is used only outside table mode on widths of at least
            // 740dp. Table mode always uses the single column.
            val wide = !table && maxWidth >= 740.dp
            if (wide) {
                TexasWideChannel(
                    state,
                    model,
                    amount,
                    { amount = it },
                    {
                        // If no snapshot is loaded, observed becomes 0. The chat then falls back
                        // to the live round, and the settlement lookup stays off.
                        table = true
                        observed = game?.roundId ?: 0L
                    },
                    { settlement = it },
                    refreshWallet
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 14.dp,
                        top = 10.dp,
                        end = 14.dp,
                        bottom = if (table) 280.dp else 20.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Table mode with no snapshot yet falls through to the channel items instead
                    // of an empty list.
                    if (table && game != null) {
                        item(key = "bet") {
                            TexasSecondaryDrawer(
                                state = state,
                                model = model,
                                amount = amount,
                                onAmountChange = { amount = it },
                                refreshWallet = refreshWallet
                            )
                        }
                    } else {
                        item(key = "overview") {
                            TexasGameCard(state, model, amount, { amount = it }, {
                                table = true
                                observed = game?.roundId ?: 0L
                            }, refreshWallet)
                        }
                        item(key = "players") { TexasPlayerSection(game?.players.orEmpty()) }
                        item(key = "history") { TexasHistorySection(game?.history.orEmpty(), null, null) }
                        item(key = "leaderboard") { TexasLeaderboard(state, { model.refreshNow() }) }
                    }
                }
            }
            // Drawn after the list inside the same box, so it overlays the list's bottom edge.
            if (table && game != null) {
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    color = HDSkyBackground.copy(alpha = 0.98f),
                    border = BorderStroke(1.dp, HDSkyLine)
                ) {
                    TexasPersistentDrawers(
                        game = game,
                        state = state,
                        model = model,
                        refreshWallet = refreshWallet
                    )
                }
            }
        }
        // The dock sits below the game area and takes a fixed height: 152dp when collapsed, 278dp
        // when expanded. Its title names the table round when chatRound is positive, and the
        // channel otherwise.
        if (chat != null && chat.open) {
            GameChatDock(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (chat.collapsed) 152.dp else 278.dp),
                kind = GameKind.ZHAJINHUA,
                roundId = chatRound,
                state = chat.state,
                collapsed = chat.collapsed,
                onToggleCollapsed = { chat.collapse(!chat.collapsed) },
                onDraftChange = chat.draft,
                onSend = chat.send,
                onRefresh = chat.refresh,
                onReply = chat.reply,
                onCancelReply = chat.cancelReply,
                title = "德州扑克" + (if (chatRound > 0L) " · 牌桌 #$chatRound" else " · 游戏频道")
            )
        }
    }
    // Dismissing stores the entry id in shown before clearing settlement. On the next history
    // change the lookup skips this entry and can pick up another match.
    settlement?.let { entry ->
        GameSettlementDialog(entry) {
            shown = entry.id
            settlement = null
        }
    }
}

/**
 * Leaderboard block. It shows leaderError above the shared leaderboard section, which gets an
 * empty snapshot and takes its rows from parsePair(state.leaders) through pairOverride. The button
 * below calls the given refresh callback.
 */
@Composable
fun TexasLeaderboard(
    state: TexasUiState,
    refresh: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (state.leaderError.isNotBlank()) Text(state.leaderError, color = HDSkyDanger)
        GameLeaderboardSection(
            kind = GameKind.ZHAJINHUA,
            snapshot = GameLeaderboardSnapshot(),
            pairOverride = parsePair(state.leaders),
            title = "德州扑克排行榜"
        )
        TextButton(onClick = refresh) { Text("刷新") }
    }
}
