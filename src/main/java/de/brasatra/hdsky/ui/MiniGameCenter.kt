/*
 * Builds a compact game panel from one PortalUiState: a navigation row, a scrolling action area
 * chosen by the selected game, and a button that opens the full games hall. Nothing here changes
 * game state itself. Each user action goes upward through onGameAction, onHorseAction or
 * onHorseRaceAction as a key string plus amounts, a round id or a feed code. The three card games
 * share one GameSnapshot view and one round-controls composable, while horse raising has its own
 * feed, walk and race sections. state.busy disables most buttons. Typed amounts live in
 * rememberSaveable state keyed so that they reset when the round or amount changes.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.defaultHorseFeeds
import de.brasatra.hdsky.ui.screens.gameActionLabel
import de.brasatra.hdsky.ui.screens.gamePhaseLabel
import de.brasatra.hdsky.ui.screens.gamePlayerStatusLabel
import de.brasatra.hdsky.ui.screens.gameStateLabel
import de.brasatra.hdsky.ui.screens.rememberGameAmount
import de.brasatra.hdsky.ui.screens.rememberedGameAmount

/**
 * Fill colour shared by every compact action button and by the feed picker surface, so both look
 * like one set of controls.
 */
private val MINI_PANEL_BUTTON = Color(0xFF1C5264)

/**
 * Entry point that stacks navigation, the action list and the hall button. The caller's modifier
 * sizes the whole column, and each callback is passed down unchanged to the composable that raises
 * it.
 */
@Composable
fun MiniGameCenter(
    state: PortalUiState,
    modifier: Modifier,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onOpenGames: () -> Unit
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        MiniGameNavigation(state.selectedGame, onSelectGame)
        // weight(1f) gives the list all height left after the navigation row and the hall button,
        // so the button stays at the bottom. The list holds a single item, so the whole action
        // area scrolls as one block.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                MiniGameActions(
                    state = state,
                    onGameAction = onGameAction,
                    onHorseAction = onHorseAction,
                    onHorseRaceAction = onHorseRaceAction
                )
            }
        }
        Button(
            onClick = onOpenGames,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = 0.72f))
        ) {
            Icon(Icons.Default.Casino, contentDescription = null, modifier = Modifier.size(15.dp))
            Text(
                text = "娱乐大厅",
                modifier = Modifier.padding(start = 6.dp),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Chooses the body by selectedGame. The card kinds read state.game, HORSE reads state.horse, LUCKY
 * reads state.lucky, and any other kind renders nothing.
 */
@Composable
private fun MiniGameActions(
    state: PortalUiState,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit
) {
    when (state.selectedGame) {
        GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF -> {
            val game = state.game
            // While no snapshot has arrived, a sync message is shown and the settlement section is
            // still drawn with an empty list, so the layout does not jump once data comes.
            if (game == null) {
                Text("正在同步牌桌状态…", color = HDSkyMuted, fontSize = 12.sp)
                MiniRecentSettlement(state.selectedGame, emptyList())
            } else {
                // Round id and phase appear only for an active round; otherwise a fixed "no
                // running round" line is shown.
                Text(
                    if (game.active) "牌桌 #${game.roundId} · ${gamePhaseLabel(game.phase)}" else "当前没有你的进行中牌局",
                    color = HDSkyText,
                    fontSize = 12.sp
                )
                when (state.selectedGame) {
                    // An active Zhajinhua round the user has joined gets the interactive card,
                    // with !busy as its enabled flag. Every other Zhajinhua case falls back to the
                    // read-only summary.
                    GameKind.ZHAJINHUA -> if (game.active && game.selfJoined) MiniZhajinhuaTelegramCard(game, !state.busy, onGameAction) else MiniZhaJinHuaInfo(game)
                    GameKind.SHOWHAND -> MiniShowhandInfo(game)
                    GameKind.TENHALF -> MiniTenHalfInfo(game)
                    else -> Unit
                }
                // This condition is the exact negation of the card case above. The fold hint and
                // round controls therefore appear in every case except the joined active Zhajinhua
                // round, and never together with the card.
                if (state.selectedGame != GameKind.ZHAJINHUA || !game.active || !game.selfJoined) {
                    if (game.foldConfirm) {
                        Text("已申请弃牌，请再次点击“确认弃牌”完成操作", color = HDSkyGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    MiniRoundControls(state, game, onGameAction)
                }
                MiniRecentSettlement(state.selectedGame, game.history)
            }
        }
        GameKind.HORSE -> MiniHorseActions(state, onHorseAction, onHorseRaceAction)
        GameKind.LUCKY -> {
            val lucky = state.lucky
            // A null lucky snapshot shows 0 free spins and a cost of 2,000. The spin button stays
            // enabled anyway, because it checks only busy.
            Text("免费次数 ${lucky?.freeSpins ?: 0} · 单次 ${formatNumber(lucky?.costPerSpin ?: 2_000L)} 银元", color = HDSkyText, fontSize = 12.sp)
            Button(
                onClick = { onGameAction("spin", 1L, 0L) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
            ) {
                Icon(Icons.Default.Casino, contentDescription = null, modifier = Modifier.size(15.dp))
                Text("转 1 次", fontSize = 11.sp)
            }
        }
        else -> Unit
    }
}

@Composable
private fun MiniZhaJinHuaInfo(snapshot: GameSnapshot) {
    // The ante shown is snapshot.amount when positive, else the selected table's ante, else 0. For
    // example, amount 0 with a selected table at ante 500 shows 500.
    val ante = snapshot.amount.takeIf { it > 0L } ?: snapshot.tables.firstOrNull { it.selected }?.ante ?: 0L
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f)
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                "参与方 ${snapshot.players.size} 人 · 底注 ${formatNumber(ante)} · 奖池 ${formatNumber(snapshot.pot)}",
                color = HDSkyGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // A blank hand string becomes the "not dealt" placeholder, and a seen hand is tagged
            // and drawn in bold.
            val handText = snapshot.hand.ifBlank { "未发牌" }
            val seenSuffix = if (snapshot.selfSeen) "  👀 已看牌" else ""
            Text(
                "你的牌：$handText$seenSuffix",
                color = if (snapshot.selfSeen) HDSkyMint else HDSkyText,
                fontSize = 11.sp,
                fontWeight = if (snapshot.selfSeen) FontWeight.Bold else FontWeight.Normal
            )
            MiniPlayerList(snapshot.players)
        }
    }
}

@Composable
private fun MiniPlayerList(players: List<GamePlayer>) {
    // An empty list shows one placeholder line and returns before the loop.
    if (players.isEmpty()) {
        Text("暂无玩家明细", color = HDSkyMuted, fontSize = 10.sp)
        return
    }
    // At most six rows are drawn and the rest are counted below. Nine players give six lines plus
    // "3 more".
    players.take(6).forEach { player ->
        val selfLabel = if (player.isSelf) "（你）" else ""
        // The seen marker is shown only for players still alive, so a player who looked and then
        // dropped out loses it.
        val seenLabel = if (player.seen && player.alive) " · 👀 已看牌" else ""
        Text(
            "${player.order}. ${player.name}$selfLabel · ${formatNumber(player.bet)} · ${gamePlayerStatusLabel(player.status)}$seenLabel",
            color = if (player.isSelf) HDSkyCyan else HDSkyMuted,
            fontSize = 10.sp
        )
    }
    if (players.size > 6) {
        Text("还有 ${players.size - 6} 名参与方…", color = HDSkyMuted, fontSize = 10.sp)
    }
}

@Composable
private fun MiniTenHalfInfo(snapshot: GameSnapshot) {
    // The dealer's total is revealed only when the user is the dealer or dealer cards were sent.
    // Otherwise only the card count is shown. A blank total becomes a dash.
    val dealerCards = if (snapshot.selfIsDealer || snapshot.dealerCards.isNotEmpty()) {
        "要牌 ${snapshot.dealerCardCount} 张 · 点数 ${snapshot.dealerTotal.ifBlank { "—" }}"
    } else {
        "要牌 ${snapshot.dealerCardCount} 张 · 底牌保密"
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f)
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                "庄家 ${snapshot.dealer.ifBlank { "庄家" }} · $dealerCards",
                color = HDSkyGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "你：${snapshot.selfCardCount} 张 · 当前点数之和 ${snapshot.selfTotal.ifBlank { "—" }}",
                color = HDSkyCyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "自己的牌：${snapshot.hand.ifBlank { "未发牌" }}",
                color = HDSkyText,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * Works in a fixed order. A join control appears when a table or the action list offers "join".
 * Otherwise a start control appears when no round is active. The action rows below render in every
 * case, so join and start exclude each other but both sit above the rows.
 */
@Composable
private fun MiniRoundControls(
    state: PortalUiState,
    snapshot: GameSnapshot,
    onGameAction: (String, Long, Long) -> Unit
) {
    val context = LocalContext.current
    val joinTable = snapshot.tables.firstOrNull { it.action == "join" }
    // Upper bound for a TENHALF join amount: snapshot.amount when positive, else maxAmount.
    val currentAmount = snapshot.amount.takeIf { it > 0L } ?: snapshot.maxAmount
    // The initial join text is minAmount, raised to at least 1 and capped by currentAmount, which
    // is itself at least 1. For example, min 100, amount 0 and max 50 give 50, and min 0 gives 1.
    val initialJoinAmount = snapshot.minAmount.coerceAtLeast(1L).coerceAtMost(currentAmount.coerceAtLeast(1L))
    // Declared before the branch so its slot is the same whichever branch renders. It is keyed on
    // game, round and amount, so a new round or amount resets the text to initialJoinAmount.
    val tenhalfJoinAmount = rememberSaveable(state.selectedGame, snapshot.roundId, snapshot.amount) { mutableStateOf(initialJoinAmount.toString()) }
    if (joinTable != null || snapshot.actions.contains("join")) {
        // Only TENHALF sends a typed amount; other games send 0. Empty or unparsable text also
        // becomes 0, which then fails the range check and disables the button.
        val joinAmount = if (state.selectedGame == GameKind.TENHALF) tenhalfJoinAmount.value.toLongOrNull() ?: 0L else 0L
        // For games other than TENHALF this is always true. With currentAmount 1000, typing 1500
        // makes it false.
        val joinAmountValid = state.selectedGame != GameKind.TENHALF || joinAmount in 1L..currentAmount
        // The target is the join table's roundId, else selectedTableId when positive, else the
        // snapshot roundId. A result of 0 or less disables the join button.
        val targetTable = joinTable?.roundId ?: snapshot.selectedTableId.takeIf { it > 0L } ?: snapshot.roundId
        if (state.selectedGame == GameKind.TENHALF) {
            OutlinedTextField(
                value = tenhalfJoinAmount.value,
                onValueChange = { tenhalfJoinAmount.value = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("报名金额") },
                suffix = { Text("银元") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
        MiniActionButton(
            label = if (state.selectedGame == GameKind.TENHALF) "报名（${formatNumber(joinAmount.coerceAtLeast(0L))}）" else "报名 #$targetTable",
            enabled = !state.busy && targetTable > 0L && joinAmountValid,
            onClick = { onGameAction("join", joinAmount, targetTable) }
        )
    } else if (!snapshot.active) {
        if (state.selectedGame == GameKind.ZHAJINHUA) {
            // Starts from rememberedGameAmount and uses the same keys as the join field, so it
            // reloads that value when the round or amount changes.
            val selectedAnte = rememberSaveable(state.selectedGame, snapshot.roundId, snapshot.amount) { mutableStateOf(rememberedGameAmount(context, GameKind.ZHAJINHUA).toString()) }
            // The bounds are cleaned up: min is at least 1, max is at least min, and the step is
            // at least 1, so the modulo check never divides by zero.
            val anteMin = snapshot.minAmount.coerceAtLeast(1L)
            val anteMax = snapshot.maxAmount.coerceAtLeast(anteMin)
            val anteStep = snapshot.anteStep.coerceAtLeast(1L)
            val parsedAnte = selectedAnte.value.toLongOrNull() ?: 0L
            // With min 100, max 10000 and step 100: 2500 passes, 2550 fails with remainder 50, and
            // 20000 fails the range.
            val anteValid = parsedAnte in anteMin..anteMax && parsedAnte % anteStep == 0L
            // Blank text is not flagged as an error but still disables the button, because it
            // parses to 0, below anteMin.
            val anteError = selectedAnte.value.isNotBlank() && !anteValid
            OutlinedTextField(
                value = selectedAnte.value,
                onValueChange = { raw ->
                    val cleaned = raw.filter { it.isDigit() }
                    selectedAnte.value = cleaned
                    cleaned.toLongOrNull()?.let { parsed -> if (parsed in anteMin..anteMax && parsed % anteStep == 0L) rememberGameAmount(context, GameKind.ZHAJINHUA, parsed) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("底注") },
                suffix = { Text("银元") },
                isError = anteError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                supportingText = { Text("${formatNumber(anteMin)}–${formatNumber(anteMax)} 银元，步长 ${formatNumber(anteStep)} · 本机记忆") }
            )
            MiniActionButton(
                label = "以 ${formatNumber(parsedAnte)} 开局",
                enabled = !state.busy && anteValid,
                onClick = {
                    rememberGameAmount(context, GameKind.ZHAJINHUA, parsedAnte)
                    onGameAction("start", parsedAnte, 0L)
                }
            )
        } else {
            // Other games start at minAmount with no input and no range check.
            val startAmount = snapshot.minAmount
            MiniActionButton(
                label = "以 ${formatNumber(startAmount)} 开局",
                enabled = !state.busy,
                onClick = {
                    onGameAction("start", startAmount, 0L)
                }
            )
        }
    }
    // Zhajinhua actions come from the overlay helpers, with text that depends on foldConfirm.
    // Other games take actionMeta without join or status, at most five. If that list is empty,
    // they take the raw actions without join, labelled by actionLabel and all carrying
    // snapshot.amount.
    val visibleActionMeta = if (state.selectedGame == GameKind.ZHAJINHUA) {
        zhajinhuaOverlayActions(snapshot).map { action -> MiniActionSpec(action.key, zhajinhuaOverlayActionText(action, snapshot.foldConfirm), action.amount) }
    } else {
        snapshot.actionMeta
            .filter { it.key != "join" && it.key != "status" }
            .take(5)
            .map { MiniActionSpec(it.key, it.label, it.amount) }
            .ifEmpty {
                snapshot.actions
                    .filter { it != "join" }
                    .take(5)
                    .map { MiniActionSpec(it, actionLabel(it, snapshot), snapshot.amount) }
            }
    }
    // Zhajinhua rows are grouped by the overlay helper keyed on the action key. Other games use
    // pairs, so five actions give rows of 2, 2 and 1.
    val actionRows = if (state.selectedGame == GameKind.ZHAJINHUA) zhajinhuaOverlayActionRows(visibleActionMeta) { it.key } else visibleActionMeta.chunked(2)
    actionRows.forEach { rowActions ->
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            rowActions.forEach { action ->
                MiniActionButton(action.label, !state.busy, onClick = { onGameAction(action.key, action.amount, snapshot.roundId) }, modifier = Modifier.weight(1f))
            }
            // A lone button in a row gets an empty weighted partner, so it keeps half the width
            // instead of stretching across.
            if (rowActions.size == 1) Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun MiniHorseActions(
    state: PortalUiState,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit
) {
    val horse = state.horse
    // With no horse snapshot, only a sync message is shown and the function returns before any
    // control.
    if (horse == null) {
        Text("正在同步养马状态…", color = HDSkyMuted, fontSize = 12.sp)
        return
    }
    // Limits of zero or less fall back to 3 feeds and 4 walks a day.
    val feedMax = horse.feedMax.takeIf { it > 0 } ?: 3
    val walkMax = horse.walkMax.takeIf { it > 0 } ?: 4
    Text(gameStateLabel(horse.horse.stateLabel, "状态正常"), color = HDSkyText, fontSize = 12.sp)
    // Remaining counts are clamped at 0, so feedMax 3 with 5 feeds done shows 0.
    Text("今日喂养剩余 ${(feedMax - horse.feedCountToday).coerceAtLeast(0)} 次 · 遛马剩余 ${(walkMax - horse.walkCountToday).coerceAtLeast(0)} 次", color = HDSkyGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Feeding and walking share one rule: not busy, horse alive, and today's count below the
        // limit.
        MiniFeedPicker(
            snapshot = horse,
            enabled = !state.busy && !horse.horse.isDead && horse.feedCountToday < feedMax,
            onFeed = { onHorseAction("feed", it) },
            modifier = Modifier.weight(1f)
        )
        // A walk sends an empty string as its second argument.
        MiniActionButton("遛马", !state.busy && !horse.horse.isDead && horse.walkCountToday < walkMax, onClick = { onHorseAction("walk", "") }, modifier = Modifier.weight(1f))
    }
    MiniHorseRaceActions(horse, state.busy, onHorseRaceAction)
}

@Composable
private fun MiniFeedPicker(
    snapshot: HorseSnapshot,
    enabled: Boolean,
    onFeed: (String) -> Unit,
    modifier: Modifier
) {
    val menuVisible = rememberSaveable { mutableStateOf(false) }
    // When the snapshot lists no feeds, the shared default list is offered.
    val feeds = snapshot.feeds.ifEmpty { defaultHorseFeeds }
    Surface(
        modifier = modifier.pointerInput(enabled) {
            if (enabled) {
                detectTapGestures(
                    onLongPress = { menuVisible.value = true },
                    onTap = { menuVisible.value = true }
                )
            }
        },
        shape = RoundedCornerShape(4.dp),
        color = MINI_PANEL_BUTTON
    ) {
        Text(
            text = "喂养（长按选草）",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 9.dp),
            color = HDSkyText.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // Picking a feed sends its code and closes the dialog. The close button and an outside dismiss
    // only hide it.
    if (menuVisible.value) {
        AlertDialog(
            onDismissRequest = { menuVisible.value = false },
            confirmButton = { TextButton(onClick = { menuVisible.value = false }) { Text("关闭") } },
            title = { Text("选择草料") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    feeds.forEach { feed ->
                        TextButton(
                            onClick = { onFeed(feed.code); menuVisible.value = false },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("${feed.label} · ${feed.note}") }
                    }
                }
            }
        )
    }
}

@Composable
private fun MiniHorseRaceActions(
    snapshot: HorseSnapshot,
    busy: Boolean,
    onHorseRaceAction: (String, Long) -> Unit
) {
    // The race amount text starts at "5000" and has no keys, so it keeps what was typed across
    // races.
    val amount = rememberSaveable { mutableStateOf("5000") }
    val race = snapshot.playerRace
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f)
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("养马赛", color = HDSkyCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // An active race shows its status, amount and entrant count. Its join button sends 0
            // and is disabled once the user has joined.
            if (race.active) {
                Text("玩家赛 #${race.roundId} · ${gameStateLabel(race.status, "报名中")}", color = HDSkyText, fontSize = 10.sp)
                Text("报名额 ${formatNumber(race.amount)} 银元", color = HDSkyMuted, fontSize = 10.sp)
                Text("${race.entrants}/${race.maxEntrants} 人 · ${if (race.joined) "你已报名" else "等待报名"}", color = HDSkyMuted, fontSize = 10.sp)
                MiniActionButton("报名本场", !busy && !race.joined, onClick = { onHorseRaceAction("join", 0L) })
            } else {
                Text("暂无进行中的玩家赛", color = HDSkyMuted, fontSize = 10.sp)
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("报名额") },
                    suffix = { Text("银元") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // Empty or unparsable text creates the race with 5,000.
                MiniActionButton("创建养马赛", !busy, onClick = { onHorseRaceAction("create", amount.value.toLongOrNull() ?: 5_000L) })
            }
            Text(if (snapshot.officialRace.joined) "今日官方赛：已报名" else "今日官方赛：可免费报名", color = HDSkyMuted, fontSize = 10.sp)
            // A single button switches between quit and join according to officialRace.joined.
            // Both send 0.
            MiniActionButton(
                label = if (snapshot.officialRace.joined) "退出官方赛" else "报名官方赛",
                enabled = !busy,
                onClick = { onHorseRaceAction(if (snapshot.officialRace.joined) "official_quit" else "official_join", 0L) }
            )
        }
    }
}

/**
 * Shared compact button. onClick comes last so callers can pass it as a trailing lambda, and the
 * tight padding keeps two buttons side by side in a row.
 */
@Composable
private fun MiniActionButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = MINI_PANEL_BUTTON),
        contentPadding = PaddingValues(horizontal = 7.dp, vertical = 5.dp)
    ) {
        Text(label, color = HDSkyText, fontSize = 10.sp)
    }
}

/**
 * Fixed labels for known action keys; any other key is passed to gameActionLabel. "fold" reads
 * "confirm fold" only when the snapshot has foldConfirm set, and a null snapshot gets the plain
 * label.
 */
private fun actionLabel(action: String, game: GameSnapshot? = null): String = when (action) {
    "join" -> "报名"
    "fold" -> if (game?.foldConfirm == true) "确认弃牌" else "弃牌"
    "peek" -> "看牌"
    "call" -> "跟注"
    "hit" -> "要牌"
    "stand" -> "停牌"
    "raise" -> "加注"
    "open" -> "发起比牌"
    "showdown" -> "应战开牌"
    else -> gameActionLabel(action)
}
