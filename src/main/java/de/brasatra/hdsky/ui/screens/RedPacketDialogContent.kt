package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.RedPacketState
import de.brasatra.hdsky.ui.RedPacketViewModel
import de.brasatra.hdsky.ui.formatNumber

/**
 * Body of the red-packet dialog: the open packet (the polled detail, else its list entry), the
 * claims so far, and the claim button, which also confirms a pending claim with its stored key.
 */
@Composable
fun RedPacketDialogContent(
    now: Long,
    model: RedPacketViewModel,
    state: RedPacketState,
    onWalletRefresh: () -> Unit,
) {
    val current = rememberUpdatedState(state)
    val packet = state.detail?.takeIf { it.id == state.selected }
        ?: state.packets.firstOrNull { it.id == state.selected }
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("🧧 ${packet?.title ?: "红包"}", color = HDSkyGold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (packet == null) {
            CircularProgressIndicator()
        } else {
            Text(
                "${packet.creator} · 共 ${formatNumber(packet.total)} 银元 / ${packet.count} 个",
                color = HDSkyMuted,
            )
            Text(
                "剩余 ${formatNumber(packet.remaining)} 银元 · ${packet.remainingCount} 个",
                color = HDSkyText,
            )
            if (packet.claimed) Text("我领到 ${formatNumber(packet.myAmount)} 银元", color = HDSkyGold)
            else if (packet.reason.isNotBlank()) Text(packet.reason, color = HDSkyMuted)
            packet.claims.forEach { (label, amount) ->
                Text("$label · ${formatNumber(amount)} 银元", color = HDSkyText, fontSize = 12.sp)
            }
            // A pending claim for this packet can always be confirmed; a new claim needs an
            // unexpired, claimable packet.
            if (state.pending == packet.id || (packet.canClaim && !packet.claimed && packet.expiresAt > now)) {
                Button(onClick = ClaimAction(model, onWalletRefresh), enabled = !state.busy && state.synced) {
                    ClaimLabel(packet, current)
                }
            }
        }
        if (state.message.isNotBlank()) Text(state.message, color = HDSkyCyan)
        TextButton(onClick = model::dismiss) { Text("关闭", color = HDSkyMuted) }
    }
}
