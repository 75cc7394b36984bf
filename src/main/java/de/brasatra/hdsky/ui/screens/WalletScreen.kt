/*
 * Renders the wallet screen from a PortalUiState: a balance header, the recharge entry, the
 * inventory panel, exchange and transfer forms, and lists of recent ledger entries and exchanges.
 * Form input is held in saveable local state, and every action leaves the screen through a
 * callback, so this code never performs an exchange, transfer or ledger fetch itself. An exchange
 * must pass through a confirmation dialog before onExchange runs, while a transfer goes straight
 * to onTransferPreview. TransferDialog renders a transfer preview with confirm and cancel
 * callbacks but is not composed by WalletScreen.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.TransferPreview
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import de.brasatra.hdsky.model.formatLedgerTime
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.readableGold
import de.brasatra.hdsky.ui.readableMint

@Composable
fun WalletScreen(
    state: PortalUiState,
    onRefresh: () -> Unit,
    onExchange: (String, String) -> Unit,
    onTransferPreview: (String, String) -> Unit,
    loadLedger: suspend (WalletLedgerFilter, Long?) -> WalletLedgerPage
) {
    // The flag is saveable, so the full ledger view stays open across configuration changes. Its
    // close callback resets the flag, and loadLedger is handed over unchanged for that view to
    // page through entries.
    var showLedger by rememberSaveable { mutableStateOf(false) }
    if (showLedger) {
        WalletLedgerScreen(loadLedger) { showLedger = false }
    }

    // Holds "" until a direction button is tapped, then "yin" or "magic". While it is empty the
    // submit button stays disabled, and the raw string is what onExchange receives.
    var direction by rememberSaveable { mutableStateOf("") }
    var exchangeAmount by rememberSaveable { mutableStateOf("") }
    var transferUid by rememberSaveable { mutableStateOf("") }
    var transferAmount by rememberSaveable { mutableStateOf("") }
    // onExchange is reachable only from this dialog's confirm button, so setting this flag is the
    // only way the submit button starts an exchange.
    var exchangeConfirm by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { WalletHero(state = state, onRefresh = onRefresh) }
        item { RechargeEntry() }
        item { WalletInventoryPanel(state.inventory) }
        item {
            SectionCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("银元兑换", color = HDSkyText, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a button only ever sets its own value, so a choice can be
                        // switched but not cleared back to "".
                        DirectionButton("魔力兑换银元", direction == "yin") { direction = "yin" }
                        DirectionButton("银元兑换魔力", direction == "magic") { direction = "magic" }
                    }
                    OutlinedTextField(
                        value = exchangeAmount,
                        onValueChange = { exchangeAmount = it },
                        label = { Text("兑换数量") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The amount is checked only for blankness, so text such as "abc" still opens
                    // the dialog and is passed on as is. Any parsing or validation happens behind
                    // onExchange.
                    Button(
                        onClick = { exchangeConfirm = true },
                        enabled = state.account != null && exchangeAmount.isNotBlank() && direction.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("提交兑换") }
                }
            }
        }
        item {
            SectionCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("银元转赠", color = HDSkyText, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = transferUid,
                        onValueChange = { transferUid = it },
                        label = { Text("收款 HDSky UID") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = transferAmount,
                        onValueChange = { transferAmount = it },
                        label = { Text("转赠金额") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Unlike the exchange, there is no local confirmation and the fields are not
                    // cleared, so the UID and amount stay filled in after a preview is requested.
                    Button(
                        onClick = { onTransferPreview(transferUid, transferAmount) },
                        enabled = state.account != null && transferUid.isNotBlank() && transferAmount.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("预览转赠") }
                }
            }
        }
        item {
            // The "view all" button sits inside the content lambda, which ActivityCard skips when
            // the list is empty, so the full ledger can only be opened when there is at least one
            // recent entry.
            ActivityCard("最近流水", Icons.Outlined.List, state.wallet.recent.isEmpty()) {
                state.wallet.recent.forEach { entry ->
                    LedgerRow(entry.label, entry.time, entry.amount)
                }
                TextButton(onClick = { showLedger = true }) { Text("查看全部流水") }
            }
        }
        item {
            // Only "yin" gets the magic-to-silver label; every other direction value is shown as
            // silver-to-magic.
            ActivityCard("兑换记录", Icons.Outlined.DateRange, state.wallet.exchanges.isEmpty()) {
                state.wallet.exchanges.forEach { entry ->
                    LedgerRow(if (entry.direction == "yin") "魔力兑换银元" else "银元兑换魔力", entry.time, entry.amount)
                }
            }
        }
    }

    // Confirming sends the current direction and raw amount text, closes the dialog and clears the
    // amount but keeps the direction, so a repeat exchange needs only a new amount. Dismissing or
    // cancelling leaves the amount as typed. For input "1500", the amount parses and is shown
    // through formatNumber.
    if (exchangeConfirm) {
        // The dialog shows the raw text when it is not a whole number, for example "1.5" or "1e3". Any
        // direction other than "yin" is described as the silver-to-magic direction.
        AlertDialog(
            onDismissRequest = { exchangeConfirm = false },
            confirmButton = {
                Button(onClick = {
                    onExchange(direction, exchangeAmount)
                    exchangeConfirm = false
                    exchangeAmount = ""
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { exchangeConfirm = false }) { Text("取消") } },
            title = { Text("确认本次兑换") },
            text = {
                val amount = exchangeAmount.toLongOrNull()
                Text(
                    "确认提交 ${amount?.let { formatNumber(it) } ?: exchangeAmount} 的${if (direction == "yin") "魔力兑换银元" else "银元兑换魔力"}？"
                )
            }
        )
    }
}

/**
 * Header card showing the silver balance, the refresh action, and tiles for site magic and the
 * account UID. The refresh icon calls onRefresh directly, and all values are read from state on
 * each recomposition.
 */
@Composable
private fun WalletHero(state: PortalUiState, onRefresh: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.28f))
    ) {
        // The gradient is drawn with the same 26dp shape as the Surface, so it stays inside the
        // rounded border instead of filling square corners.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            HDSkyPanelSoft,
                            HDSkyPanel
                        )
                    ), RoundedCornerShape(26.dp)
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("社区资产", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("统一账本 · 实时同步", color = HDSkyMuted, fontSize = 12.sp)
                }
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "刷新", tint = HDSkyCyan)
                }
            }
            Text("可用银元", color = HDSkyMuted, fontSize = 12.sp)
            Text(
                formatNumber(state.wallet.balance),
                color = readableGold(),
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Magic is nullable and shows a dash when absent; the UID tile likewise shows a
                // dash when there is no account.
                MiniBalance(
                    "站内魔力",
                    state.wallet.magic?.let { formatNumber(it) } ?: "—",
                    HDSkyCyan
                )
                MiniBalance(
                    "HDSky UID",
                    state.account?.hdskyUid?.toString() ?: "—",
                    HDSkyText
                )
            }
        }
    }
}

/**
 * Being a RowScope extension lets the tile use weight(1f), so the two tiles in WalletHero split
 * the row evenly. Long values are cut to one line.
 */
@Composable
private fun RowScope.MiniBalance(label: String, value: String, accent: Color) {
    Surface(
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.55f))
    ) {
        Column(modifier = Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = HDSkyMuted, fontSize = 11.sp)
            Text(value, color = accent, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * Draws a filled cyan button when selected and an outlined one otherwise. Both take weight(1f), so
 * the two direction buttons share their row equally whichever one is active.
 */
@Composable
internal fun RowScope.DirectionButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    if (selected) Button(
        onClick = onClick,
        modifier = Modifier.weight(1f),
        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
    ) { Text(label, color = HDSkyBackground, fontSize = 12.sp) }
    else OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f)) {
        Text(label, fontSize = 12.sp)
    }
}

/**
 * Shows a titled card and composes content only when empty is false. The placeholder text is
 * chosen by comparing the title with "最近流水"; any other title, not just the exchange list, gets the
 * exchange-records placeholder.
 */
@Composable
internal fun ActivityCard(
    title: String,
    icon: ImageVector,
    empty: Boolean,
    content: @Composable () -> Unit
) {
    SectionCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, tint = HDSkyCyan)
            Text(title, color = HDSkyText, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (empty) {
                Text(
                    if (title == "最近流水") "暂无银元流水" else "暂无兑换记录",
                    color = HDSkyMuted
                )
            } else content()
        }
    }
}

/**
 * One ledger line with the label and formatted time on the left and a signed amount on the right.
 * A non-negative amount gets "+" and the mint color, a negative one a minus sign and the danger
 * color with its magnitude formatted, so 250 shows as "+" followed by formatNumber(250), -250 as
 * "−" followed by formatNumber(250), and 0 as "+0".
 */
@Composable
fun LedgerRow(label: String, time: String, amount: Long) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the remaining width, so a long label or time is cut to one
        // line rather than pushing the amount off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                label,
                color = HDSkyText,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                formatLedgerTime(time),
                color = HDSkyMuted,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = if (amount >= 0) "+${formatNumber(amount)}" else "−${formatNumber(-amount)}",
            color = if (amount >= 0) readableMint() else HDSkyDanger,
            fontWeight = FontWeight.Bold
        )
    }
}

// Transfer preview dialog.

@Composable
fun TransferDialog(
    preview: TransferPreview,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Only displays the preview fields; the confirm and cancel buttons and an outside dismiss just
    // invoke the callbacks. The dialog stays on screen until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) { Text("确认转账") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("确认转账") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("收款用户：${preview.recipientName}")
                Text("HDSky UID：${preview.recipientUid}")
                Text(
                    "转赠金额：${formatNumber(preview.amount)} 银元",
                    color = readableGold(),
                    fontWeight = FontWeight.Bold
                )
                // The balance after the transfer is taken from the preview as given, not computed
                // from the current wallet balance.
                Text("转赠后余额：${formatNumber(preview.balanceAfter)} 银元")
                Text(
                    "转赠提交后不能撤销，请确认信息完全正确。",
                    color = HDSkyDanger
                )
            }
        }
    )
}
