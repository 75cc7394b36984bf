/*
 * Renders the first eight wallet exchanges as ledger rows; direction "yin" gets one label, any
 * other value the reverse.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.PortalUiState

@Composable
internal fun WalletExchangeContent(state: PortalUiState) {
    state.wallet.exchanges.take(8).forEach { item ->
        LedgerRow(if (item.direction == "yin") "魔力 → 银元" else "银元 → 魔力", "${item.time} · ${item.status}", item.amount)
    }
}
