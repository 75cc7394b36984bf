/*
 * Hosts the transfer form as a lazy list item inside a section card. The caller owns the UID and
 * amount text states and receives both raw strings through onTransferPreview.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.SectionCard

@Composable
internal fun LazyItemScope.WalletSectionCard(
    transferUid: MutableState<String>,
    transferAmount: MutableState<String>,
    state: PortalUiState,
    onTransferPreview: (String, String) -> Unit,
) {
    SectionCard {
        WalletSectionCardContent(transferUid, transferAmount, onTransferPreview, state)
    }
}
