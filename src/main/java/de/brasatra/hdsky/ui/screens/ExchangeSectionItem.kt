/*
 * Shows the exchange section as one lazy list item. On each composition it builds a new
 * ExchangeSectionContent inside a SectionCard and invokes it right away, passing its four state
 * holders through unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.SectionCard

internal class ExchangeSectionItem(
    private val exchangeAmount: MutableState<String>,
    private val state: PortalUiState,
    private val exchangeConfirm: MutableState<Boolean>,
    private val direction: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard {
            ExchangeSectionContent(
                exchangeAmount = exchangeAmount,
                state = state,
                exchangeConfirm = exchangeConfirm,
                direction = direction,
            )()
        }
    }
}
