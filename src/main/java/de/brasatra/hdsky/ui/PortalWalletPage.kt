/*
 * Binds the wallet screen to the portal view model, passing the current state and routing refresh,
 * exchange, transfer preview and ledger loading to view-model methods.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.WalletScreen

@Composable
fun PortalWalletPage(state: PortalUiState, viewModel: PortalViewModel) {
    WalletScreen(
        state = state,
        onRefresh = viewModel::refreshWallet,
        onExchange = viewModel::submitExchange,
        onTransferPreview = viewModel::previewTransfer,
        loadLedger = viewModel::loadWalletLedger,
    )
}
