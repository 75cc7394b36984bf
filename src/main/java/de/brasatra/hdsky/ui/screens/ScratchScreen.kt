package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ScratchCard
import de.brasatra.hdsky.model.ScratchUiState
import de.brasatra.hdsky.model.scratchRemainingSeconds
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import kotlinx.coroutines.delay

/** What "一键刮开" costs: every unopened cell at the card's price. */
fun scratchRevealAllCost(card: ScratchCard, cost: Long): Long = (9 - card.openedCount) * cost

/** The scratch card page: a free card, nine cells, reveal all, abandon, countdown and history. */
@Composable
fun ScratchScreen(
    state: ScratchUiState,
    walletBalance: Long,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCardAction: (String, Int?) -> Unit,
    accountUid: Long,
) {
    val confirm = remember { mutableStateOf(false) }
    val card = state.snapshot.card
    val cost = state.snapshot.cost
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(card?.id, card?.expiresAt, card?.open) {
        while (card?.open == true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val remaining = scratchRemainingSeconds(card, now)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回大厅") }
            Text("▦ 刮刮卡", color = HDSkyGold, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onRefresh, enabled = !state.busy) { Text("刷新") }
        }
        Text("余额 ${formatNumber(walletBalance)} 银元 · ${formatNumber(cost)} 银元 / 格 · 开卡免费", color = HDSkyMuted, fontSize = 12.sp)
        state.snapshot.notice?.let { Text(it, color = HDSkyGold, fontSize = 12.sp) }
        state.error?.let { Text(it, color = HDSkyDanger, fontSize = 12.sp) }
        if (card == null || !card.open) {
            card?.let { Text("上一张卡 #${it.id} · 净额 ${formatNumber(it.net)} 银元", color = HDSkyText, fontSize = 12.sp) }
            Button(
                onClick = ScratchTicketStart(onCardAction),
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold, contentColor = HDSkyBackground),
            ) { ScratchTicketNewCard(state)(this) }
        } else {
            Text(
                "剩余 $remaining 秒 · 已开 ${card.openedCount}/9 格 · 净额 ${formatNumber(card.net)}",
                color = if (remaining <= 10) HDSkyDanger else HDSkyText,
                fontSize = 13.sp,
            )
            card.cells.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { cell ->
                        ScratchCellView(
                            cardId = card.id,
                            cell = cell,
                            cost = cost,
                            enabled = !state.busy && remaining > 0,
                            revealing = state.revealingPosition == cell.position,
                            onReveal = ScratchTicketRevealCell(onCardAction, cell),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = ScratchScreenShowConfirmA(confirm),
                    enabled = !state.busy && card.openedCount < 9,
                    modifier = Modifier.weight(1f),
                ) { ScratchTicketCostLabel(card, state)(this) }
                OutlinedButton(onClick = ScratchTicketAbandon(onCardAction), enabled = !state.busy, modifier = Modifier.weight(1f)) {
                    Text("放弃此卡", fontSize = 12.sp)
                }
            }
        }
        ScratchHistoryPanel(accountUid, "${card?.id}:${card?.status}:${card?.openedCount}")
    }
    if (confirm.value && card != null) {
        AlertDialog(
            onDismissRequest = ScratchScreenDismissConfirm(confirm),
            confirmButton = { Button(onClick = ScratchScreenConfirmAll(onCardAction, confirm)) { Text("确认刮开") } },
            dismissButton = { TextButton(onClick = ScratchScreenDismissConfirm(confirm)) { Text("取消") } },
            title = { Text("一键刮开") },
            text = { Text("将刮开剩余 ${9 - card.openedCount} 格，共 ${formatNumber(scratchRevealAllCost(card, cost))} 银元。") },
        )
    }
}
