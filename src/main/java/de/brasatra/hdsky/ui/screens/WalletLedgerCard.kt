/*
 * Wraps the ledger content in a section card as a lazy list item, passing the state and the shared
 * flag that opens the full ledger.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.SectionCard

@Composable
internal fun LazyItemScope.WalletLedgerCard(state: PortalUiState, showLedger: MutableState<Boolean>) {
    SectionCard {
        WalletLedgerContent(state, showLedger)
    }
}
