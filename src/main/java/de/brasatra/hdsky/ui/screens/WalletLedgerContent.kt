/*
 * Draws a header row with a history icon, a title and a button that sets the shared showLedger
 * flag to true. Below it come up to eight recent wallet entries, or placeholder text when there
 * are none.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun WalletLedgerContent(state: PortalUiState, showLedger: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.History, null, tint = HDSkyCyan)
        Text("最近流水", Modifier.weight(1f).padding(start = 8.dp), color = HDSkyText, fontWeight = FontWeight.Bold)
        // The click only flips the flag through openLedger, so any composable reading showLedger
        // reacts on its next recomposition.
        TextButton({ openLedger(showLedger) }) { Text("查看全部") }
    }
    // An empty list shows the placeholder and the loop below draws nothing, while a non-empty list
    // skips the placeholder.
    if (state.wallet.recent.isEmpty()) Text("暂无银元流水", color = HDSkyMuted)
    // Capped at eight rows, so a list of 20 entries shows only its first eight here.
    state.wallet.recent.take(8).forEach { item -> LedgerRow(item.label, item.time, item.amount) }
}
