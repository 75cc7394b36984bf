/*
 * Renders the betting panel for one dice round and the controls for an automatic betting job, all
 * driven by a single DiceForumUiState. Every user action goes out through a callback; the only
 * local state is the confirm dialog's visibility, focus flags and each amount field's
 * TextFieldValue. selectedLines turns the enabled flags and amount strings in state into the bet
 * lines and the total that both the submit button and the confirm dialog use. A manual bet always
 * passes through the confirm dialog before onSubmit is called. DiceBetCell holds its own text
 * value so it can control the selection, and re-syncs it whenever the amount in state changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceBetLine
import de.brasatra.hdsky.model.DiceBetLineStatus
import de.brasatra.hdsky.model.DiceBetResult
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

/**
 * Holds no bet data of its own: the checkboxes, amounts, rounds and pause kinds shown here come
 * from state, and changes reach the parent only through the callbacks. The parent must write the
 * new values back into state for them to appear.
 */
@Composable
fun DiceBetPanel(
    state: DiceForumUiState,
    onToggle: (DiceBetKind) -> Unit,
    onAmountChange: (DiceBetKind, String) -> Unit,
    onSubmit: () -> Unit,
    onRoundsChange: (String) -> Unit,
    onTogglePause: (DiceBetKind) -> Unit,
    onStartAutoBet: () -> Unit,
    onPauseAutoBet: () -> Unit,
    onStopAutoBet: () -> Unit
) {
    // Kept in remember so the dialog stays open across recompositions. It is set only by the
    // submit button and cleared by the dialog's own buttons.
    var confirmVisible by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so the total and the dialog text always match the current
    // state. For example, two enabled kinds with amounts "100" and "" give two lines and a total
    // of 100.
    val selected = selectedLines(state)
    val total = selected.sumOf { it.amount }
    val currentRound = state.currentRound
    val autoBet = state.autoBet
    val configLocked = autoBet.configLocked
    // Any status string not listed here, including an empty one, falls to the else branch. That
    // branch describes the configured round count instead: autoRounds of zero or less means an
    // unlimited run.
    val autoStatusText = when (autoBet.status) {
        "RUNNING" -> "VPS 运行中"
        "PAUSED" -> "VPS 已暂停"
        "STOPPED" -> "已停止"
        "ERROR" -> "异常暂停"
        "COMPLETED" -> "已完成"
        else -> if (state.autoRounds <= 0) "空/0=无限" else "按轮次提交"
    }
    // Only the label is chosen from the status string. The button's onClick below is picked from
    // the running flag, so both need to agree for the label to match the action.
    val autoActionText = when {
        autoBet.status == "RUNNING" -> "暂停"
        autoBet.status == "PAUSED" || autoBet.status == "ERROR" -> "继续自动下注"
        else -> "开始自动下注"
    }
    // The gold border marks a round that is open for betting. A null round and a closed round
    // share the plain line color.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.98f),
        border = BorderStroke(
            1.dp,
            if (currentRound?.canBet == true) HDSkyGold.copy(alpha = 0.48f) else HDSkyLine
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "本轮下注",
                    modifier = Modifier.weight(1f),
                    color = HDSkyGold,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // Fallback chain: site magic is shown whenever it is known, even while a round is
                // open. Without it the round's open or drawn state is shown, and with no round the
                // waiting text appears.
                Text(
                    text = state.siteMagic?.let { "魔力 ${formatNumber(it.toLong())}" }
                        ?: currentRound?.let { if (it.canBet) "开放" else "已开奖" }
                        ?: "等待",
                    color = if (currentRound?.canBet == true) HDSkyCyan else HDSkyMuted,
                    fontSize = 10.sp
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(11.dp),
                color = HDSkyBackground.copy(alpha = 0.42f),
                border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.34f))
            ) {
                // Summary of the current round
                Text(
                    text = if (currentRound?.canBet == true) "开放" else "等待",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    color = HDSkyText,
                    fontSize = 11.sp
                )
            }
            // The kinds are laid out two per row in enum order. If the count is odd, the last row
            // holds one cell, and its weight of 1 makes it span the full width.
            DiceBetKind.values().toList().chunked(2).forEach { pair ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A cell is editable only while no bet is being sent, the auto-bet config is
                    // not locked, and a round exists that can take bets. A null round therefore
                    // disables every cell.
                    pair.forEach { kind ->
                        DiceBetCell(
                            modifier = Modifier.weight(1f),
                            kind = kind,
                            checked = state.betEnabled[kind] == true,
                            amount = state.betAmounts[kind].orEmpty(),
                            enabled = !state.betting && !configLocked && currentRound?.canBet == true,
                            onToggle = { onToggle(kind) },
                            onAmountChange = { onAmountChange(kind, it) }
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "合计 ${formatNumber(total)}",
                    modifier = Modifier.weight(1f),
                    color = if (total > 0) HDSkyGold else HDSkyMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Opens the confirm dialog and does not submit. The button also requires a
                // positive total, so enabled kinds with empty or zero amounts keep it disabled
                // even when selected is not empty.
                Button(
                    onClick = { confirmVisible = true },
                    modifier = Modifier.height(38.dp),
                    enabled = !state.betting && !autoBet.running && selected.isNotEmpty() && total > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold),
                    contentPadding = ButtonDefaults.TextButtonContentPadding
                ) {
                    Text(if (state.betting) "提交中" else "提交")
                }
            }
            // All results are squeezed into one ellipsized line, so with many kinds the later
            // statuses may be cut off.
            if (state.betResults.isNotEmpty()) {
                Text(
                    text = state.betResults.joinToString(" · ") { betStatusLabel(it) },
                    color = HDSkyMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "自动下注",
                    color = HDSkyCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = autoStatusText,
                    modifier = Modifier.padding(start = 7.dp),
                    color = if (autoBet.running || autoBet.paused) HDSkyGold else HDSkyMuted,
                    fontSize = 10.sp
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "小/大 1.29 · 顺子 7.8 · 豹子 33",
                    color = HDSkyMuted,
                    fontSize = 9.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A rounds value of zero or less is shown as an empty field, which makes the "0"
                // placeholder appear. The raw text goes to onRoundsChange unfiltered, so any
                // parsing happens in the parent.
                AutoRoundsField(
                    value = state.autoRounds.takeIf { it > 0 }?.toString().orEmpty(),
                    onValueChange = onRoundsChange,
                    enabled = !configLocked
                )
                // A totalRounds of zero or less is displayed as an infinite run, for example
                // "3/∞".
                Text(
                    text = if (autoBet.totalRounds > 0) "${autoBet.completedRounds}/${autoBet.totalRounds} 轮" else "${autoBet.completedRounds}/∞ 轮",
                    modifier = Modifier.weight(1f),
                    color = HDSkyMuted,
                    fontSize = 10.sp
                )
                // While betting, the button stays enabled only when the job is running, so a
                // running job can still be paused mid-submission.
                Button(
                    onClick = if (autoBet.running) onPauseAutoBet else onStartAutoBet,
                    modifier = Modifier.height(38.dp),
                    enabled = !state.betting || autoBet.running,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (autoBet.running) HDSkyGold else HDSkyCyan
                    ),
                    contentPadding = ButtonDefaults.TextButtonContentPadding
                ) {
                    Text(autoActionText)
                }
                // Stop is offered only while the config is locked, which is the same flag that
                // disables the cells, the rounds field and the pause checkboxes.
                if (autoBet.configLocked) {
                    TextButton(onClick = onStopAutoBet) {
                        Text("停止")
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "命中暂停",
                    modifier = Modifier.width(52.dp),
                    color = HDSkyMuted,
                    fontSize = 10.sp
                )
                // One checkbox is shown per kind, checked when that kind is in autoPauseKinds.
                // Toggling only reports the kind, and the parent decides how the set changes.
                DiceBetKind.values().forEach { kind ->
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = kind in state.autoPauseKinds,
                            onCheckedChange = { onTogglePause(kind) },
                            modifier = Modifier.size(28.dp),
                            enabled = !configLocked,
                            colors = CheckboxDefaults.colors(checkedColor = HDSkyCyan)
                        )
                        Text(
                            text = kind.label,
                            color = HDSkyText,
                            fontSize = 10.sp
                        )
                    }
                }
            }
            // The message is highlighted in gold when the job is paused or in the error state, and
            // muted otherwise.
            if (autoBet.message.isNotBlank()) {
                Text(
                    text = autoBet.message,
                    color = if (autoBet.paused || autoBet.status == "ERROR") HDSkyGold else HDSkyMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }

    // Dismissing by tapping outside or pressing back is ignored while a bet is being sent, so the
    // dialog cannot vanish mid-submission through that path. Confirm hides the dialog before
    // calling onSubmit.
    if (confirmVisible) {
        AlertDialog(
            onDismissRequest = { if (!state.betting) confirmVisible = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmVisible = false
                        onSubmit()
                    },
                    enabled = !state.betting
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmVisible = false }, enabled = !state.betting) {
                    Text("取消")
                }
            },
            title = { Text("下注确认") },
            text = {
                Text(
                    buildString {
                        // The labels follow enum order because selectedLines walks
                        // DiceBetKind.values(), which is the same order the text says the replies
                        // are posted in.
                        append(selected.joinToString("、") { it.kind.label })
                        append("\n\n")
                        // The reply count equals the number of enabled kinds. A kind enabled with
                        // amount 0 is counted too, although the button above stays disabled unless
                        // the overall total is positive.
                        append("将按顺序分 ${selected.size} 次回帖，总金额 ${formatNumber(total)}。")
                    }
                )
            }
        )
    }
}

/**
 * A controlled text field: it displays exactly the value the caller passes in, so typed text
 * appears only after the parent feeds it back through value.
 */
@Composable
private fun AutoRoundsField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean
) {
    // Used only for the border color; the border turns cyan only when the field is both focused
    // and enabled.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .width(76.dp)
            .height(46.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "轮数",
            modifier = Modifier.padding(start = 7.dp, bottom = 2.dp),
            color = HDSkyMuted,
            fontSize = 9.sp,
            lineHeight = 10.sp
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .onFocusChanged { focused = it.isFocused }
                .border(
                    BorderStroke(1.dp, if (focused && enabled) HDSkyCyan else HDSkyLine),
                    RoundedCornerShape(9.dp)
                ),
            enabled = enabled,
            textStyle = LocalTextStyle.current.copy(
                color = if (enabled) HDSkyText else HDSkyMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The placeholder sits in the same centered Box underneath the inner text
                    // field and shows only while the controlled value is empty.
                    if (value.isEmpty()) {
                        Text("0", color = HDSkyMuted, fontSize = 12.sp)
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Keeps a local TextFieldValue instead of binding the amount string directly, so the selection can
 * be set on focus. The amount from state remains the value reported out and is pulled back in when
 * it changes.
 */
@Composable
private fun DiceBetCell(
    modifier: Modifier,
    kind: DiceBetKind,
    checked: Boolean,
    amount: String,
    enabled: Boolean,
    onToggle: () -> Unit,
    onAmountChange: (String) -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // Keyed on kind so a cell reused for another kind starts fresh from that kind's amount instead
    // of keeping the old text.
    var fieldValue by remember(kind) { mutableStateOf(TextFieldValue(amount)) }
    val source = remember(kind) { MutableInteractionSource() }
    // Copies an amount that changed outside this field into the local value, with the cursor at
    // the end. The text comparison skips the copy when the change came from this field's own edit,
    // so the user's cursor is not reset while typing.
    LaunchedEffect(amount) {
        if (fieldValue.text != amount) {
            fieldValue = TextFieldValue(amount, selection = TextRange(amount.length))
        }
    }
    // Runs each time focus turns on and applies selectDiceAmount again after the frame wait, in
    // addition to the immediate call made in the interaction collector below.
    LaunchedEffect(focused) {
        if (focused) {
            // Wait one frame so the selection is applied after the focus change settles
            withFrameNanos { }
            fieldValue = selectDiceAmount(fieldValue.text)
        }
    }
    // Collects focus events from the same interaction source passed to the text field. Focus
    // applies selectDiceAmount to the current text and sets focused; Unfocus clears it. Any other
    // interaction type is ignored.
    LaunchedEffect(source) {
        source.interactions.collect { interaction ->
            when (interaction) {
                is FocusInteraction.Focus -> {
                    fieldValue = selectDiceAmount(fieldValue.text)
                    focused = true
                }
                is FocusInteraction.Unfocus -> focused = false
            }
        }
    }
    // Shrinks the font as the amount from state grows so it fits the 74dp field. For example, 7
    // digits use 10.sp, and 10 digits, the input limit, use 8.sp.
    val amountFontSize = when {
        amount.length >= 10 -> 8.sp
        amount.length >= 8 -> 9.sp
        amount.length >= 6 -> 10.sp
        else -> 11.sp
    }
    Row(
        modifier = modifier.height(46.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            modifier = Modifier.size(28.dp),
            enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = HDSkyCyan)
        )
        Text(
            text = kind.label,
            modifier = Modifier.width(29.dp),
            color = HDSkyText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        BasicTextField(
            value = fieldValue,
            onValueChange = { next ->
                val digitsText = next.text.filter(Char::isDigit).take(10)
                fieldValue = if (digitsText != next.text) {
                    TextFieldValue(
                        text = digitsText,
                        selection = TextRange(digitsText.length)
                    )
                } else {
                    // When the filter changed nothing, the editor's value is kept as is, so the
                    // user's own selection and cursor survive.
                    next
                }
                if (digitsText != amount) onAmountChange(digitsText)
            },
            modifier = Modifier
                .width(74.dp)
                .height(44.dp)
                .onFocusChanged { focused = it.isFocused }
                .border(
                    BorderStroke(1.dp, if (focused && enabled) HDSkyCyan else HDSkyLine),
                    RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 6.dp),
            enabled = enabled,
            textStyle = LocalTextStyle.current.copy(
                color = if (enabled) HDSkyText else HDSkyMuted,
                fontSize = amountFontSize,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            interactionSource = source,
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
                    // The placeholder checks the amount from state, not the local text, so it can
                    // briefly disagree with the field until the parent writes the new amount back.
                    if (amount.isEmpty()) {
                        Text("金额", modifier = Modifier.fillMaxWidth(), color = HDSkyMuted, fontSize = amountFontSize, textAlign = TextAlign.End)
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * The when has no else branch, so it must cover every DiceBetLineStatus. Adding a status will not
 * compile until a label is added here.
 */
private fun betStatusLabel(result: DiceBetResult): String =
    when (result.status) {
        DiceBetLineStatus.SUCCESS -> "成功"
        DiceBetLineStatus.SKIPPED -> "跳过"
        DiceBetLineStatus.FAILED -> "失败"
        DiceBetLineStatus.PENDING -> "处理中"
    }

/**
 * Builds the lines in enum order, keeping only kinds whose flag is exactly true; a missing flag
 * counts as off. An amount that is missing, empty or not a number becomes 0, so "abc" or "" still
 * produces a line with amount 0.
 */
private fun selectedLines(state: DiceForumUiState): List<DiceBetLine> =
    DiceBetKind.values().mapNotNull { kind ->
        if (state.betEnabled[kind] == true) {
            DiceBetLine(kind, state.betAmounts[kind].orEmpty().toLongOrNull() ?: 0L)
        } else {
            null
        }
    }
