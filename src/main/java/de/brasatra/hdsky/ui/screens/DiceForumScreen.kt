package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.model.DiceRoundRecord
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.showAppSnackbar

@Composable
fun DiceForumScreen(
    state: DiceForumUiState,
    onBack: () -> Unit,
    onOpenResources: () -> Unit,
    onRefresh: () -> Unit,
    onToggleBet: (DiceBetKind) -> Unit,
    onAmountChange: (DiceBetKind, String) -> Unit,
    onSubmitBets: () -> Unit,
    onAutoRoundsChange: (String) -> Unit,
    onToggleAutoPause: (DiceBetKind) -> Unit,
    onStartAutoBet: () -> Unit,
    onPauseAutoBet: () -> Unit,
    onStopAutoBet: () -> Unit,
    onConsumeMessage: () -> Unit,
    onConsumeError: () -> Unit
) {
    val snackbarHostState = remember { SnackbarHostState() }

    // This effect is keyed on the message text. A new non-null message cancels any running effect
    // and starts a fresh one. onConsumeMessage runs only after showAppSnackbar returns, which lets
    // the owner clear the message. Clearing it to null restarts the effect, but the let then does
    // nothing. If the same text is set again before it is cleared, the key does not change and no
    // second snackbar appears.
    LaunchedEffect(state.message) {
        state.message?.let {
            showAppSnackbar(snackbarHostState, it)
            onConsumeMessage()
        }
    }

    // Errors use their own effect and consume callback, so a message and an error can be shown and
    // cleared independently of each other.
    LaunchedEffect(state.error) {
        state.error?.let {
            showAppSnackbar(snackbarHostState, it)
            onConsumeError()
        }
    }

    // The system back gesture is routed to the same onBack as the header arrow, so both leave the
    // screen the same way.
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            DiceForumHeader(
                state = state,
                onBack = onBack,
                onRefresh = onRefresh
            )

            // The first matching branch wins, so the order matters. "UNKNOWN" without loading
            // falls through to DiceContent. "EXPIRED" shows the cookie card even while loading.
            // "ERROR" with records already present still shows DiceContent with those records, and
            // only an empty list gets the error card.
            when {
                state.cookieStatus == "UNKNOWN" && state.loading -> {
                    LoadingCard()
                }

                // Both missing and expired cookies share one card; the expired flag only changes
                // its title and body text.
                state.cookieStatus == "NOT_CONFIGURED" || state.cookieStatus == "EXPIRED" -> {
                    CookieRequiredCard(
                        expired = state.cookieStatus == "EXPIRED",
                        onOpenResources = onOpenResources
                    )
                }

                // The error card replaces the content only when nothing could be shown, and its
                // button retries through onRefresh.
                state.cookieStatus == "ERROR" && state.records.isEmpty() -> {
                    DiceServiceErrorCard(
                        onRefresh = onRefresh
                    )
                }

                else -> {
                    DiceContent(
                        state = state,
                        onToggleBet = onToggleBet,
                        onAmountChange = onAmountChange,
                        onSubmitBets = onSubmitBets,
                        onAutoRoundsChange = onAutoRoundsChange,
                        onToggleAutoPause = onToggleAutoPause,
                        onStartAutoBet = onStartAutoBet,
                        onPauseAutoBet = onPauseAutoBet,
                        onStopAutoBet = onStopAutoBet
                    )
                }
            }
        }

        // The snackbar host is placed after the Column inside the Box, so it draws above the
        // content, anchored to the bottom edge.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp)
        )
    }
}

/**
 * The header bar holds a back button, the title, a one-line status subtitle chosen from the
 * session flags, and a refresh button.
 */
@Composable
private fun DiceForumHeader(
    state: DiceForumUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = HDSkyPanel.copy(alpha = 0.98f),
        border = BorderStroke(1.dp, HDSkyLine)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    "掷骰子",
                    color = HDSkyText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = when {
                        // sessionExpired is checked before cookieStatus, so it wins even when the
                        // status reads READY. The same flag also switches the subtitle colour to
                        // gold.
                        state.sessionExpired -> "Cookie 未设置或已失效"
                        state.cookieStatus == "READY" -> "VPS 中转 · 原生开奖记录"
                        state.cookieStatus == "ERROR" -> "VPS 骰子接口异常"
                        else -> "等待 VPS 读取论坛"
                    },
                    color = if (state.sessionExpired) HDSkyGold else HDSkyMuted,
                    fontSize = 10.sp
                )
            }
            // Refresh is disabled while state.refreshing is true, so taps during a refresh in
            // progress do not call onRefresh again.
            IconButton(onClick = onRefresh, enabled = !state.refreshing) {
                Icon(Icons.Rounded.Refresh, contentDescription = "刷新")
            }
        }
    }
}

/**
 * This card is shown for a missing or expired cookie. Its button sends the user to the resources
 * screen through onOpenResources, where the cookie is set.
 */
@Composable
private fun CookieRequiredCard(
    expired: Boolean,
    onOpenResources: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.45f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (expired) "HDSky Cookie 已失效" else "需要 HDSky Cookie",
                    color = HDSkyGold,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (expired) {
                        "请在资源页面重新设置 Cookie，VPS 才能继续读取开奖记录和完成下注。"
                    } else {
                        "VPS 会使用资源页面保存的 Cookie 读取开奖记录和完成下注，手机不会直连论坛。"
                    },
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
                Button(
                    onClick = onOpenResources,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
                ) {
                    Text("去设置 Cookie")
                }
            }
        }
    }
}

/**
 * The main body is a single LazyColumn: a heading, the bet panel, then either a loading row or up
 * to ten records, and finally the statistics card. The callbacks are passed on unchanged, some
 * under shorter parameter names.
 */
@Composable
private fun DiceContent(
    state: DiceForumUiState,
    onToggleBet: (DiceBetKind) -> Unit,
    onAmountChange: (DiceBetKind, String) -> Unit,
    onSubmitBets: () -> Unit,
    onAutoRoundsChange: (String) -> Unit,
    onToggleAutoPause: (DiceBetKind) -> Unit,
    onStartAutoBet: () -> Unit,
    onPauseAutoBet: () -> Unit,
    onStopAutoBet: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(
                text = "下注面板",
                color = HDSkyText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 2.dp)
            )
        }

        item {
            DiceBetPanel(
                state = state,
                onToggle = onToggleBet,
                onAmountChange = onAmountChange,
                onSubmit = onSubmitBets,
                onRoundsChange = onAutoRoundsChange,
                onTogglePause = onToggleAutoPause,
                onStartAutoBet = onStartAutoBet,
                onPauseAutoBet = onPauseAutoBet,
                onStopAutoBet = onStopAutoBet
            )
        }

        // The loading row replaces the records only when there are none yet, so records already
        // loaded stay visible during later reloads.
        if (state.loading && state.records.isEmpty()) {
            item { LoadingCard() }
        } else {
            item {
                Text(
                    text = "最近 10 条开奖记录",
                    color = HDSkyText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 2.dp)
                )
            }
            // Only the first ten records in list order are shown. Each row is keyed by at and
            // title joined with "|", for example at "A" and title "B" give "A|B". Keys in a
            // LazyColumn must be unique, so this pair has to tell records apart.
            items(state.records.take(10), key = { record -> "${record.at}|${record.title}" }) { record ->
                DiceRecordRow(record)
            }
        }

        // The statistics card is added in every state, including while records are still loading.
        item {
            DiceStatisticsCard(state)
        }
    }
}

/**
 * This card is reached only for cookieStatus "ERROR" with an empty record list. Its text separates
 * this case from the cookie prompt, and the button retries via onRefresh.
 */
@Composable
private fun DiceServiceErrorCard(
    onRefresh: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.45f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "VPS 骰子接口暂时不可用",
                    color = HDSkyGold,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "这不是 Cookie 设置状态，请确认 VPS 已更新骰子接口后重试。",
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
                Button(
                    onClick = onRefresh,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
                ) {
                    Text("重新加载")
                }
            }
        }
    }
}

/**
 * The same loading row is used both as the whole body (unknown status while loading) and as a list
 * item inside DiceContent.
 */
@Composable
private fun LoadingCard() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.padding(4.dp),
            color = HDSkyCyan,
            strokeWidth = 2.dp
        )
        Text("正在读取 VPS 返回的开奖记录…", color = HDSkyMuted, fontSize = 12.sp)
    }
}

/**
 * One record renders as a card: a dice icon, the title, a meta line, an optional bet and
 * profit/loss line, and the result label on the right. It is internal, so other screens in the
 * module can reuse it.
 */
@Composable
internal fun DiceRecordRow(record: DiceRoundRecord) {
    val profitLoss = record.profitLoss
    // Each bet becomes its kind label plus the formatted amount, joined with " · ". An empty
    // myBets list yields an empty string, which is only displayed when profitLoss is present.
    val betSummary = record.myBets.joinToString(" · ") { bet ->
        "${bet.kind.label} ${formatNumber(bet.amount)}"
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyPanel.copy(alpha = 0.82f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.75f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("🎲", fontSize = 22.sp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = record.title,
                    color = HDSkyText,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // dice and at are kept only when they are non-blank. Dice "X" with a blank at
                // gives just "X", and if both are blank the generic fallback text is shown
                // instead.
                Text(
                    text = listOf(record.dice, record.at)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                        .ifBlank { "论坛开奖记录" },
                    color = HDSkyMuted,
                    fontSize = 10.sp
                )
                // The bet and profit/loss line appears only when profitLoss is not null. A value
                // of zero counts as non-negative, so it gets the mint colour like a win.
                if (profitLoss != null) {
                    Text(
                        text = "下注 $betSummary · 盈亏 ${profitLossText(profitLoss)}",
                        color = if (profitLoss >= 0) HDSkyMint else HDSkyDanger,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The round result label is always mint, whatever the user's own profit or loss.
            Text(
                text = record.result.label,
                color = HDSkyMint,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Zero and positive values get an explicit "+" before formatNumber's output, for example 1500
 * becomes "+" followed by formatNumber(1500). Negative values keep whatever sign formatNumber
 * produces.
 */
private fun profitLossText(value: Long): String {
    val formatted = formatNumber(value)
    return if (value >= 0) "+$formatted" else formatted
}

/**
 * The card lists one row per DiceBetKind, in declaration order, showing how many rounds that kind
 * has gone without appearing. A footer below says how much history was checked.
 */
@Composable
internal fun DiceStatisticsCard(state: DiceForumUiState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.94f),
        border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.35f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                text = "🎲 HDSky 当前未出轮数",
                color = HDSkyGold,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            DiceBetKind.values().forEach { kind ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = kind.label,
                        color = HDSkyText,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // Only an explicit true in exactKinds gives the "exact streak" wording. A
                    // missing key or false uses the "at least" wording, marking the count as a
                    // lower bound. A missing streak entry shows as 0.
                    val prefix = if (state.statistics.exactKinds[kind] == true) "已连续 " else "至少连续 "
                    Text(
                        text = "$prefix${state.statistics.missingStreaks[kind] ?: 0} 轮未出",
                        color = HDSkyMuted,
                        fontSize = 12.sp
                    )
                }
            }
            // The footer shows historyCount. When historyComplete is false it adds a note that
            // some kinds were not traced back to their last appearance, which matches the "at
            // least" rows above.
            Text(
                text = "VPS 已逐页校验 ${state.statistics.historyCount} 条开奖记录${if (state.statistics.historyComplete) "" else "（部分类型尚未追溯到上次开出）"}",
                color = HDSkyMuted,
                fontSize = 10.sp
            )
        }
    }
}
