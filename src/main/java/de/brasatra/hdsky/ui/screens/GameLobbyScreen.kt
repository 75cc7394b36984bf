/*
 * Builds the game lobby screen in Jetpack Compose as a scrolling list with a header card, a bar
 * for reordering lobby entries, one item per entry and a footer. The entry order is loaded from
 * storage through the context and kept in local state. It is written back after every change. Sort
 * mode, the dragged entry and its drag offset are shared between the sort bar and the entry items.
 * Game cards show up to four tables per table game and gate joining on a typed amount for Tenhalf.
 * Every open, join, spectate, create and race action goes to callbacks supplied by the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.StatusPill

/**
 * Hosts the lobby list and owns the reorder state, passing every user action through to the
 * caller's callbacks. onOpenTexas and onWalletRefresh default to doing nothing, so callers may
 * leave them out.
 */
@Composable
fun GameLobbyScreen(
    state: PortalUiState,
    lobbyState: GameLobbyUiState,
    chatOpen: Boolean,
    chatEnabled: Boolean,
    onChatToggle: (Boolean) -> Unit,
    onOpenGame: (GameKind) -> Unit,
    onOpenDice: () -> Unit,
    onOpenScratch: () -> Unit,
    onOpenTexas: () -> Unit = {},
    onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    onCreateTable: (GameKind, Long) -> Unit,
    onStartHorseRace: (Long) -> Unit,
    onWalletRefresh: () -> Unit = {},
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // These use plain remember, not rememberSaveable, so sort mode, the dragged entry and its
    // offset reset to off, none and zero when the activity is recreated. The order is then read
    // again from storage.
    var sortEditing by remember { mutableStateOf(false) }
    // loadLobbyOrder runs only on first composition. In this code orderedEntries is otherwise
    // assigned only inside updateOrder, so the stored and shown orders stay in step.
    var orderedEntries by remember { mutableStateOf(loadLobbyOrder(context)) }
    var draggingEntry by remember { mutableStateOf<LobbyEntry?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }

    // Normalizes the new order and persists it.
    fun updateOrder(entries: List<LobbyEntry>) {
        // Normalizing before saving makes the stored list the same list that is displayed and used
        // for item keys.
        orderedEntries = normalizeLobbyOrder(entries)
        saveLobbyOrder(context, orderedEntries)
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            LobbyHero(
                state = state,
                lobbyState = lobbyState,
                chatOpen = chatOpen,
                chatEnabled = chatEnabled,
                onChatToggle = onChatToggle,
            )
        }
        // The sort bar and every entry item read and write the same draggingEntry, and both route
        // order changes through updateOrder.
        item {
            lobbySortBar(
                sortEditing = sortEditing,
                lobbyEntries = orderedEntries,
                draggingEntry = draggingEntry,
                dragOffset = dragOffset,
                context = context,
                setSortEditing = { sortEditing = it },
                setOrderedEntries = { updateOrder(it) },
                setDraggingEntry = { draggingEntry = it },
            )
        }

        // Items are keyed by lobbyEntryKey, so a reordered entry keeps its composition state
        // instead of being matched by position. LazyColumn requires these keys to be unique within
        // the list.
        items(
            orderedEntries,
            key = { entry -> lobbyEntryKey(entry) },
        ) { entry ->
            lobbyEntryItem(
                entry = entry,
                sortEditing = sortEditing,
                orderedEntries = orderedEntries,
                draggingEntry = draggingEntry,
                dragOffset = dragOffset,
                listState = listState,
                state = state,
                lobbyState = lobbyState,
                context = context,
                setOrderedEntries = { updateOrder(it) },
                setDraggingEntry = { draggingEntry = it },
                setDragOffset = { dragOffset = it },
                onWalletRefresh = onWalletRefresh,
                onOpenScratch = onOpenScratch,
                onOpenTexas = onOpenTexas,
                onOpenGame = onOpenGame,
                onOpenTable = onOpenTable,
                onCreateTable = onCreateTable,
                onStartHorseRace = onStartHorseRace,
                onOpenDice = onOpenDice,
            )
        }
        item {
            lobbyEntryFooter()
        }
    }
}

/**
 * Header card with the title, the wallet balance, a connection status pill and, only when
 * chatEnabled is true, the chat toggle bound to chatOpen.
 */
@Composable
internal fun LobbyHero(
    state: PortalUiState,
    lobbyState: GameLobbyUiState,
    chatOpen: Boolean,
    chatEnabled: Boolean,
    onChatToggle: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.28f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("HDSky 游戏大厅", color = HDSkyText, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                Text("选一款游戏，查看牌局、报名、观战或直接开始", color = HDSkyMuted, fontSize = 12.sp)
                Text("银元 ${formatNumber(state.wallet.balance)}", color = HDSkyGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                // loading is checked first, so when loading is true and error is also set the pill
                // shows 同步中. Only loading false with a null error counts as live.
                val status = when {
                    lobbyState.loading -> "同步中"
                    lobbyState.error != null -> "部分可用"
                    else -> "实时在线"
                }
                // Mint marks the live state, and both other states use cyan.
                StatusPill(status, if (status == "实时在线") HDSkyMint else HDSkyCyan)
                if (chatEnabled) {
                    GameChatToggle(chatOpen, onChatToggle)
                }
            }
        }
    }
}

/**
 * Card for one game kind. Zhajinhua, Showhand and Tenhalf list current tables with join and
 * spectate buttons plus a quick-create action. Other kinds show a clickable tagline, and Horse
 * adds a quick race start. selected changes only the border colour.
 */
@Composable
internal fun LobbyGameCard(
    kind: GameKind,
    snapshot: GameSnapshot?,
    selected: Boolean,
    loading: Boolean,
    busy: Boolean,
    onOpenGame: () -> Unit,
    onOpenTable: (GameTable, Boolean, Long) -> Unit,
    onCreateTable: (Long) -> Unit,
    onStartHorseRace: (Long) -> Unit,
) {
    val isTableGame = kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND || kind == GameKind.TENHALF
    val context = LocalContext.current
    // Amount used by quick create and quick horse race. It is not remembered, so it is read from
    // the kind-specific stored value on each composition.
    val createAmount = rememberedGameAmount(context, kind)
    // The join text survives recreation and resets when kind changes. It is seeded from the
    // Tenhalf remembered amount, and the field that edits it appears only on Tenhalf cards.
    var joinAmountText by rememberSaveable(kind) {
        mutableStateOf(rememberedGameAmount(context, GameKind.TENHALF).toString())
    }
    // The field keeps digits only, so parsing fails just for an empty field or a number beyond
    // Long range, and both become 0, which the range check rejects. For example "50" gives 50
    // (invalid) and "2500" gives 2500 (valid).
    val joinAmount = joinAmountText.toLongOrNull() ?: 0L
    // Accepted join amounts: 100 up to 10000 silver.
    val joinAmountValid = joinAmount in 100L..10000L

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, if (selected) HDSkyCyan.copy(alpha = 0.72f) else HDSkyLine.copy(alpha = 0.68f)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(gameIcon(kind), fontSize = 32.sp)
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(gameName(kind), color = HDSkyText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(gameTagline(kind), color = HDSkyMuted, fontSize = 12.sp)
                }
                Button(
                    onClick = onOpenGame,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp),
                ) {
                    Text("进入")
                }
            }

            // The header count uses the full table list, while at most four rows are drawn below
            // it.
            if (isTableGame) {
                SectionTitle("当前牌局", "可报名或观战，不切换页面", "${snapshot?.tables?.size ?: 0} 桌")
                // The join amount field is only shown while a Tenhalf table is open for joining.
                if (kind == GameKind.TENHALF && snapshot?.tables?.any { it.action == "join" } == true) {
                    OutlinedTextField(
                        value = joinAmountText,
                        onValueChange = { joinAmountText = it.filter(Char::isDigit) },
                        label = { Text("报名金额") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        suffix = { Text("银元") },
                        supportingText = { Text("最低 100，最高 10000") },
                    )
                }
                // A null snapshot and an empty table list both fall through to the loading or
                // empty message.
                val tables = snapshot?.tables
                if (!tables.isNullOrEmpty()) {
                    // Every row gets the same joinAmount. Non-Tenhalf rows always get true for
                    // validity, and Tenhalf rows get joinAmountValid.
                    tables.take(4).forEach { table ->
                        LobbyTableRow(
                            table,
                            busy,
                            joinAmount,
                            kind != GameKind.TENHALF || joinAmountValid,
                            onOpenTable,
                        )
                    }
                } else if (loading) {
                    Text("正在同步牌桌状态…", color = HDSkyMuted, fontSize = 12.sp)
                } else {
                    Text("暂时没有可展示的牌局，进入游戏后可创建新桌", color = HDSkyMuted, fontSize = 12.sp)
                }
                // Quick create always submits createAmount. The subtitle calls it the last ante
                // for Zhajinhua and Showhand, and the default bet cap for Tenhalf.
                LobbyQuickAction(
                    "快速创建牌局",
                    (if (kind != GameKind.ZHAJINHUA && kind != GameKind.SHOWHAND) "默认下注上限" else "上次底注") +
                        " " + formatNumber(createAmount) + " 银元 · 创建后进入专属页面",
                    "直接创建",
                    busy,
                    createAmount,
                    { amount -> onCreateTable(amount) },
                )
            } else {
                // Non-table kinds have no table list, and tapping this tagline panel opens the
                // game just like the 进入 button.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenGame),
                    shape = RoundedCornerShape(18.dp),
                    color = HDSkyBackground.copy(alpha = 0.44f),
                    border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.34f)),
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        Text(gameTagline(kind), color = HDSkyMuted, fontSize = 12.sp)
                    }
                }
                // Only Horse gets a quick action here, and it passes createAmount to
                // onStartHorseRace.
                if (kind == GameKind.HORSE) {
                    LobbyQuickAction(
                        "快速开养马赛",
                        "默认报名额 100 银元 · 需要先认养马匹",
                        "直接开赛",
                        busy,
                        createAmount,
                        { amount -> onStartHorseRace(amount) },
                    )
                }
            }
        }
    }
}

/**
 * One table line showing round, phase, ante, seat count and pot, with a join button and a spectate
 * button that both call onOpenTable.
 */
@Composable
private fun LobbyTableRow(
    table: GameTable,
    busy: Boolean,
    joinAmount: Long,
    joinAmountValid: Boolean,
    onOpenTable: (GameTable, Boolean, Long) -> Unit,
) {
    // table.action drives the row. "join" enables joining, "joined" lets the same button open the
    // table with the join flag false, and any other value leaves only 观战 usable.
    val canJoin = table.action == "join"
    val joined = table.action == "joined"
    // Rows whose action is neither join nor joined get the same faded colour as a disabled button.
    val buttonColor = when {
        canJoin -> HDSkyCyan
        joined -> HDSkyMint
        else -> HDSkyBackground.copy(alpha = 0.36f)
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.88f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("牌桌 #${table.roundId}", color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    StatusPill(gamePhaseLabel(table.phase), if (canJoin) HDSkyMint else HDSkyGold)
                }
                Text(
                    "底注 ${formatNumber(table.ante)} · ${table.players}/${table.maxPlayers} 人 · 奖池 ${formatNumber(table.pot)}",
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Enabled only when not busy and the action is join or joined, and for join only with
            // a valid amount. For example, joined with amount 0 stays enabled, while join with 50
            // on Tenhalf is disabled. The click passes canJoin, so a joined table opens with false
            // but still carries joinAmount.
            Button(
                onClick = { onOpenTable(table, canJoin, joinAmount) },
                enabled = !busy && (canJoin || joined) && (!canJoin || joinAmountValid),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    disabledContainerColor = HDSkyBackground.copy(alpha = 0.36f),
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text("加入")
            }
            // Spectating ignores action and amount: it sends false and 0 and is blocked only while
            // busy.
            OutlinedButton(
                onClick = { onOpenTable(table, false, 0L) },
                enabled = !busy,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = HDSkyGold.copy(alpha = 0.12f),
                    contentColor = HDSkyGold,
                ),
                border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.82f)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text("观战")
            }
        }
    }
}

/**
 * Static card for the dice game that takes no state; both the 进入 button and the inner feature
 * panel call onOpenDice.
 */
@Composable
internal fun DiceLobbyCard(
    onOpenDice: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.68f)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("🎲", fontSize = 32.sp)
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text("掷骰子", color = HDSkyText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text("论坛下注 · 支持多选项批量回帖", color = HDSkyMuted, fontSize = 12.sp)
                }
                Button(
                    onClick = onOpenDice,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold),
                    contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp),
                ) {
                    Text("进入", color = HDSkyBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenDice),
                shape = RoundedCornerShape(18.dp),
                color = HDSkyBackground.copy(alpha = 0.44f),
                border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.34f)),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("大小单双 · 豹子", color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                            Text("抓取下注帖并由机器人回帖下注", color = HDSkyMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        StatusPill("有奖结算", HDSkyGold)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.fillMaxWidth()) {
                        StatusPill("多选一", HDSkyCyan)
                        StatusPill("批量回帖", HDSkyGold)
                        StatusPill("奖池", HDSkyMint)
                    }
                }
            }
        }
    }
}
