/*
 * Shared pieces of the game screens: card sizes, the start-amount check, lucky wheel angles, the
 * history and table panels, the auto sign-up and auto-start forms, and the ordering of lobby
 * entries. Start amounts and the lobby order live in two SharedPreferences files on the device.
 * GameTableList seeds its field from the stored amount and writes it back only when a game is
 * started. loadLobbyOrder and updateOrder both pass the order through normalizeLobbyOrder, so each
 * LobbyEntry appears exactly once in the result. The composables keep only the text typed into
 * their fields, and actions leave through the passed callbacks.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameAutoSignupSettings
import de.brasatra.hdsky.model.GameAutoStartSettings
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.HorseFeed
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber

/** Card sizes: seat (MINI), table centre (TABLE) and own hand (HERO). */
enum class PlayingCardSize(val width: Dp, val height: Dp, val corner: Dp) {
    /**
     * All three sizes keep a width-to-height ratio of about 0.7 (22/31, 38/54, 56/80), so a card
     * looks the same shape at every size.
     */
    MINI(22.dp, 31.dp, 3.dp),
    TABLE(38.dp, 54.dp, 5.dp),
    HERO(56.dp, 80.dp, 7.dp),
}

// ── Amounts remembered per game on this device ─────────────────────────────

private const val GAME_AMOUNTS = "game_amounts"

/**
 * Keyed by the enum constant's name. Without a stored value, defaultGameAmount for that kind is
 * used, and renaming a GameKind constant loses its stored amount.
 */
fun rememberedGameAmount(context: Context, kind: GameKind): Long =
    context.getSharedPreferences(GAME_AMOUNTS, Context.MODE_PRIVATE).getLong(kind.name, defaultGameAmount(kind))

fun rememberGameAmount(context: Context, kind: GameKind, amount: Long) {
    // apply() saves asynchronously, so the call returns before the value reaches disk.
    context.getSharedPreferences(GAME_AMOUNTS, Context.MODE_PRIVATE).edit().putLong(kind.name, amount).apply()
}

/** Shown when the server sends no feed list. */
val defaultHorseFeeds: List<HorseFeed> = listOf(
    HorseFeed("grass", "普通草料", "基础恢复", staminaGain = 10, moodGain = 5, satietyGain = 20, amount = 100),
    HorseFeed("alfalfa", "苜蓿", "体力恢复更多", staminaGain = 20, moodGain = 5, satietyGain = 25, amount = 300),
    HorseFeed("carrot", "胡萝卜", "心情大好", staminaGain = 5, moodGain = 20, satietyGain = 10, amount = 200),
)

/**
 * The start amount check of the table games: 炸金花 needs minAmount..maxAmount in steps of anteStep,
 * the others minAmount..maxAmount when the server sends bounds. Null means valid.
 */
fun gameStartAmountError(kind: GameKind, amount: Long?, game: GameSnapshot?): String? {
    // A missing or non-positive minimum is raised to 1, so an amount of 0 is never valid.
    val min = (game?.minAmount ?: 0L).coerceAtLeast(1L)
    // A missing or zero maximum means no upper bound. That changes the message to the "至少" form.
    val max = (game?.maxAmount ?: 0L).takeIf { it > 0L } ?: Long.MAX_VALUE
    // The step is at least 1, so the modulo below can never divide by zero.
    val step = (game?.anteStep ?: 0L).coerceAtLeast(1L)
    // The range check comes first. With min 100 and no max, an amount of 50, or a null amount from
    // an empty field, gives "至少 100 银元". With anteStep 50, 炸金花 at 120 passes the range but fails
    // on 120 % 50 = 20.
    return when {
        amount == null || amount < min || amount > max ->
            if (max == Long.MAX_VALUE) "至少 ${formatNumber(min)} 银元" else "${formatNumber(min)}–${formatNumber(max)} 银元"
        kind == GameKind.ZHAJINHUA && amount % step != 0L -> "底注需为 ${formatNumber(step)} 的整数倍"
        else -> null
    }
}

// ── Lucky wheel geometry (0° = 3 o'clock, clockwise; the pointer is at the top) ──

fun luckyWheelSegmentStep(count: Int): Float = 360f / count.coerceAtLeast(1)

/** Segment 0 is centred under the pointer at -90°. */
fun luckyWheelSegmentCenterAngle(index: Int, count: Int): Float = -90f + index * luckyWheelSegmentStep(count)

/** A forward rotation of at least 4 turns that brings the segment's centre under the pointer. */
fun luckyWheelTargetRotation(current: Float, index: Int, count: Int): Float {
    // Turning the wheel by -index × step moves segment index from -90 + index × step to -90, under
    // the pointer.
    val desired = -index * luckyWheelSegmentStep(count)
    // Kotlin's % keeps the dividend's sign, so the extra +360 and second % bring delta into 0
    // until 360. With 8 segments, index 2 and current 30: desired is -90, and delta is ((-120 %
    // 360) + 360) % 360 = 240.
    val delta = ((desired - current) % 360f + 360f) % 360f
    // Adds four whole turns so the spin always moves forward and visibly. Continuing the example,
    // 30 + 240 + 1440 = 1710, which equals -90 modulo 360.
    return current + delta + 4 * 360f
}

// ── Shared panels ──────────────────────────────────────────────────────────

@Composable
fun GameHistoryPanel(entries: List<GameHistoryEntry>, title: String = "最近记录") {
    // The title is always shown, and an empty list adds only the "暂无记录" line.
    Text(title, color = HDSkyCyan, fontWeight = FontWeight.Bold)
    if (entries.isEmpty()) {
        Text("暂无记录", color = HDSkyMuted, fontSize = 12.sp)
        return
    }
    // At most the first ten entries are drawn. A title is gold when isSettlementWinnerLine accepts
    // it, and a blank summary line is skipped.
    entries.take(10).forEach { entry ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(entry.title, color = if (isSettlementWinnerLine(entry.title)) HDSkyGold else HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            if (entry.summary.isNotBlank()) Text(entry.summary, color = HDSkyMuted, fontSize = 11.sp)
        }
    }
}

/** Tables of the selected game and the start form. */
@Composable
fun GameTableList(
    kind: GameKind,
    state: PortalUiState,
    onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    onAction: (String, Long, Long) -> Unit,
) {
    // The context is needed to read and write the remembered amount in SharedPreferences.
    val context = androidx.compose.ui.platform.LocalContext.current
    val game = state.game
    val tables = game?.tables.orEmpty()
    // Keyed by kind, so switching games reloads that game's stored amount. The typed text survives
    // configuration changes.
    var amountText by rememberSaveable(kind) { mutableStateOf(rememberedGameAmount(context, kind).toString()) }
    // Null for an empty field or a number too large for a Long. gameStartAmountError then reports
    // the range, which also disables the start button.
    val amount = amountText.toLongOrNull()
    val error = gameStartAmountError(kind, amount, game)
    SectionCard {
        SectionTitle("牌桌列表", "报名、观战或切换牌桌", "${tables.size} 桌")
        if (tables.isEmpty()) Text("暂时没有牌桌", color = HDSkyMuted, fontSize = 12.sp)
        // The joined count is worked out once and passed to every row.
        val joinedCount = tables.count { it.action == "joined" }
        // A table whose action is "join" opens with the join flag set and the current amount, or 0
        // when the field does not parse.
        tables.forEach { table ->
            GameTableRow(
                roundId = table.roundId,
                phase = gamePhaseLabel(table.phase),
                ante = table.ante,
                players = table.players,
                maxPlayers = table.maxPlayers,
                pot = table.pot,
                selected = table.selected,
                action = table.action,
                joinedTableCount = joinedCount,
                onClick = { onOpenTable(kind, table, table.action == "join", amount ?: 0L) },
            )
        }
        // isError stays off while the field is empty, yet supportingText still shows the range
        // message then. Without an error the hint "本机记忆" is shown.
        OutlinedTextField(
            value = amountText,
            onValueChange = { raw -> amountText = raw.filter(Char::isDigit) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (kind == GameKind.TENHALF) "下注上限" else "底注") },
            suffix = { Text("银元") },
            isError = amountText.isNotBlank() && error != null,
            supportingText = { Text(error ?: "本机记忆") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // The amount is remembered only here, when a game is actually created, and the last
        // argument to onAction is always 0. A null amount returns early, though the button is
        // already disabled whenever error is set.
        Button(
            onClick = {
                val value = amount ?: return@Button
                rememberGameAmount(context, kind, value)
                onAction("start", value, 0L)
            },
            enabled = !state.busy && error == null,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
        ) { Text("创建牌局") }
    }
}

/** Auto sign-up (amount range, rounds) and auto-start (amount, rounds). */
@Composable
fun GameAutoSignupPanel(
    kind: GameKind,
    autoSignup: GameAutoSignupSettings,
    minAmount: Long,
    maxAmount: Long,
    autoStart: GameAutoStartSettings,
    busy: Boolean,
    onSetAutoSignup: (Boolean, Long, Long, Int) -> Unit,
    onSetAutoStart: (Boolean, Long, Int) -> Unit,
) {
    // Keyed by kind and the settings object, so new settings from the server reset all three
    // fields. A stored value of 0 or less falls back to the game's bounds, and rounds to 10.
    var signupMin by rememberSaveable(kind, autoSignup) { mutableStateOf((autoSignup.minAmount.takeIf { it > 0 } ?: minAmount).toString()) }
    var signupMax by rememberSaveable(kind, autoSignup) { mutableStateOf((autoSignup.maxAmount.takeIf { it > 0 } ?: maxAmount).toString()) }
    var signupRounds by rememberSaveable(kind, autoSignup) { mutableStateOf((autoSignup.rounds.takeIf { it > 0 } ?: 10).toString()) }
    // Same fallback for auto-start: a non-positive stored amount starts at minAmount, and rounds
    // start at 10.
    var startAmount by rememberSaveable(kind, autoStart) { mutableStateOf((autoStart.amount.takeIf { it > 0 } ?: minAmount).toString()) }
    var startRounds by rememberSaveable(kind, autoStart) { mutableStateOf((autoStart.rounds.takeIf { it > 0 } ?: 10).toString()) }
    val min = signupMin.toLongOrNull()
    val max = signupMax.toLongOrNull()
    val rounds = signupRounds.toIntOrNull()
    // The signup range must lie within the game's bounds with min ≤ max, and rounds must be
    // positive. With bounds 100–1000, a minimum of 200 and a maximum of 150 is invalid.
    val signupValid = min != null && max != null && rounds != null && min in minAmount..maxAmount && max in min..maxAmount && rounds > 0
    val start = startAmount.toLongOrNull()
    val startCount = startRounds.toIntOrNull()
    // The start amount must lie within the game's bounds, and the round count must be positive.
    val startValid = start != null && startCount != null && start in minAmount..maxAmount && startCount > 0
    SectionCard {
        SectionTitle("自动报名", "有新牌局时按金额范围自动报名", if (autoSignup.enabled) "剩余 ${autoSignup.remainingRounds} 局" else "未开启")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AmountField("最低", signupMin, Modifier.weight(1f)) { signupMin = it }
            AmountField("最高", signupMax, Modifier.weight(1f)) { signupMax = it }
            AmountField("局数", signupRounds, Modifier.weight(1f)) { signupRounds = it }
        }
        // An enabled switch stays usable even with invalid fields, so auto sign-up can always be
        // turned off. Unparsable fields are then sent as the bounds and 0 rounds.
        AutoSwitchRow("自动报名", autoSignup.enabled, !busy && (autoSignup.enabled || signupValid)) { enabled ->
            onSetAutoSignup(enabled, min ?: minAmount, max ?: maxAmount, rounds ?: 0)
        }
        SectionTitle("自动开局", "空闲时按底注自动开新局", if (autoStart.enabled) "剩余 ${autoStart.remainingRounds} 局" else "未开启")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AmountField("底注", startAmount, Modifier.weight(1f)) { startAmount = it }
            AmountField("局数", startRounds, Modifier.weight(1f)) { startRounds = it }
        }
        // Same rule for auto-start: it can be turned off at any time and turned on only with valid
        // fields.
        AutoSwitchRow("自动开局", autoStart.enabled, !busy && (autoStart.enabled || startValid)) { enabled ->
            onSetAutoStart(enabled, start ?: minAmount, startCount ?: 0)
        }
        Text("金额范围 ${formatNumber(minAmount)}–${formatNumber(maxAmount)} 银元", color = HDSkyMuted, fontSize = 11.sp)
    }
}

@Composable
private fun AmountField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    // Non-digit characters are dropped before onChange, so the parse calls above see only digits.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit)) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

@Composable
private fun AutoSwitchRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HDSkyText, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

// ── Lobby order and rows ───────────────────────────────────────────────────

private const val LOBBY_PREFERENCES = "game_lobby"
/**
 * The value is a comma-joined list of LobbyEntry storage keys.
 */
private const val LOBBY_ORDER = "order"

/**
 * The default order is the declaration order of LobbyEntry.entries.
 */
fun defaultLobbyOrder(): List<LobbyEntry> = LobbyEntry.entries.toList()

/** Drops repeats and appends entries the stored order lacks. */
fun normalizeLobbyOrder(entries: List<LobbyEntry>): List<LobbyEntry> = (entries.distinct() + defaultLobbyOrder()).distinct()

/**
 * Keys that fromStorageKey maps to null are dropped by mapNotNull. normalizeLobbyOrder then
 * appends every missing entry, so the result always holds each entry exactly once.
 */
fun loadLobbyOrder(context: Context): List<LobbyEntry> =
    normalizeLobbyOrder(
        context.getSharedPreferences(LOBBY_PREFERENCES, Context.MODE_PRIVATE).getString(LOBBY_ORDER, "").orEmpty()
            .split(',').mapNotNull { LobbyEntry.fromStorageKey(it) },
    )

/**
 * The order is stored as comma-joined storage keys, and loadLobbyOrder splits on the same comma.
 */
fun saveLobbyOrder(context: Context, entries: List<LobbyEntry>) {
    context.getSharedPreferences(LOBBY_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(LOBBY_ORDER, entries.joinToString(",") { it.storageKey }).apply()
}

/**
 * Normalizes before both the state update and the save, so what is shown and what is stored are
 * the same list.
 */
internal fun updateOrder(context: Context, orderedEntries: MutableState<List<LobbyEntry>>, next: List<LobbyEntry>) {
    orderedEntries.value = normalizeLobbyOrder(next)
    saveLobbyOrder(context, orderedEntries.value)
}

fun lobbyEntryKey(entry: LobbyEntry): String = entry.storageKey

@Composable
internal fun lobbySortBar(
    sortEditing: Boolean,
    lobbyEntries: List<LobbyEntry>,
    draggingEntry: LobbyEntry?,
    dragOffset: Float,
    context: Context,
    setSortEditing: (Boolean) -> Unit,
    setOrderedEntries: (List<LobbyEntry>) -> Unit,
    setDraggingEntry: (LobbyEntry?) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("游戏入口", color = HDSkyText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (sortEditing) {
            // Reset clears any drag first and then hands the default order to setOrderedEntries.
            // Done also clears the drag, before leaving edit mode.
            TextButton(onClick = { setDraggingEntry(null); setOrderedEntries(defaultLobbyOrder()) }, content = gameLobbySortResetLabel)
            Button(
                onClick = { setDraggingEntry(null); setSortEditing(false) },
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                content = gameLobbySortDoneLabel,
            )
        } else {
            OutlinedButton(
                onClick = { setSortEditing(true) },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                content = gameLobbySortEditLabel,
            )
        }
    }
}

@Composable
internal fun lobbyEntryItem(
    entry: LobbyEntry,
    sortEditing: Boolean,
    orderedEntries: List<LobbyEntry>,
    draggingEntry: LobbyEntry?,
    dragOffset: Float,
    listState: LazyListState,
    state: PortalUiState,
    lobbyState: GameLobbyUiState,
    context: Context,
    setOrderedEntries: (List<LobbyEntry>) -> Unit,
    setDraggingEntry: (LobbyEntry?) -> Unit,
    setDragOffset: (Float) -> Unit,
    onWalletRefresh: () -> Unit,
    onOpenScratch: () -> Unit,
    onOpenTexas: () -> Unit,
    onOpenGame: (GameKind) -> Unit,
    onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    onCreateTable: (GameKind, Long) -> Unit,
    onStartHorseRace: (Long) -> Unit,
    onOpenDice: () -> Unit,
) {
    // In edit mode each entry gets a 1-based position and move buttons above its normal content.
    // The content stays visible while sorting.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (sortEditing) {
            val index = orderedEntries.indexOf(entry)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${index + 1}. ${entry.title}", color = HDSkyText, modifier = Modifier.weight(1f))
                // Up is disabled at the top and down at the bottom. An entry missing from the list
                // has index -1, and moved returns the list unchanged for it.
                TextButton(onClick = { setOrderedEntries(orderedEntries.moved(index, index - 1)) }, enabled = index > 0) { Text("上移") }
                TextButton(onClick = { setOrderedEntries(orderedEntries.moved(index, index + 1)) }, enabled = index < orderedEntries.lastIndex) { Text("下移") }
            }
        }
        Box {
            // LobbyEntryContent is rebuilt on each composition and rendered by calling Content
            // with it as receiver.
            val content = LobbyEntryContent(
                entry, onOpenTexas, state, onWalletRefresh, onOpenDice, onOpenScratch, lobbyState,
                onOpenGame, onOpenTable, onCreateTable, onStartHorseRace,
            )
            with(content) { Content() }
        }
    }
}

private fun List<LobbyEntry>.moved(from: Int, to: Int): List<LobbyEntry> {
    // Out-of-range indices leave the list unchanged instead of throwing.
    if (from !in indices || to !in indices) return this
    val next = toMutableList()
    // The item is removed first and inserted at the target index of the shortened list. In [A, B,
    // C], moving 2 to 1 gives [A, C, B].
    next.add(to, next.removeAt(from))
    return next
}

@Composable
internal fun lobbyEntryFooter() {
    // The footer text explains that the order is changed with 「排序」 and saved on this device.
    Text("点「排序」可调整入口顺序，顺序保存在本机。", color = HDSkyMuted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 6.dp))
}

@Composable
internal fun LobbyQuickAction(
    title: String,
    subtitle: String,
    buttonLabel: String,
    busy: Boolean,
    amount: Long,
    onClick: (Long) -> Unit,
) {
    // A translucent panel with a title and subtitle on the left and one gold action button on the
    // right.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.88f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f)),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
            }
            // The button is disabled while busy or when the amount is 0 or less, and a click
            // passes the amount given at composition.
            Button(
                onClick = { onClick(amount) },
                enabled = !busy && amount > 0,
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold, contentColor = HDSkyBackground),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            ) { Text(buttonLabel) }
        }
    }
}

/** The player sits at a table game (joined the shown round or any listed table). */
fun isParticipatingInGame(kind: GameKind, game: GameSnapshot): Boolean =
    (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND || kind == GameKind.TENHALF) &&
        (game.selfJoined || game.tables.any { it.action == "joined" })
