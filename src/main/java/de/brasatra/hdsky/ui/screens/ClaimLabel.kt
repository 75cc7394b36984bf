/*
 * Chooses the claim button's label from the shared red packet state; reading state.value inside
 * the composable makes the text follow state changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import de.brasatra.hdsky.data.ChatRedPacket
import de.brasatra.hdsky.ui.RedPacketState

@Composable
fun RowScope.ClaimLabel(packet: ChatRedPacket, state: State<RedPacketState>) {
    Text(
        when {
            // Busy is checked first, so it wins over a pending match for this packet.
            state.value.busy -> "领取中…"
            state.value.pending == packet.id -> "确认领取结果"
            else -> "领取红包"
        }
    )
}
