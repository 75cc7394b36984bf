/*
 * Shows the wallet's exchange history as an activity card in a lazy list item, with
 * WalletExchangeContent supplying the body.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.PortalUiState

@Composable
fun LazyItemScope.ExchangeRecordCard(state: PortalUiState) {
    // ActivityCard receives an empty flag derived only from the exchanges list, while the content
    // lambda gets the whole state.
    ActivityCard(
        title = "兑换记录",
        icon = Icons.Outlined.SwapHoriz,
        empty = state.wallet.exchanges.isEmpty()
    ) {
        WalletExchangeContent(state)
    }
}
