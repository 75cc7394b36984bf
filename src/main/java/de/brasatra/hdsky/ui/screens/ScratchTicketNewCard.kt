/*
 * Label for the new-card button: a loading text while state.busy is true, otherwise the
 * claim-new-card text; buttonScope goes unused.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ScratchTicketNewCard(
    private val state: de.brasatra.hdsky.model.ScratchUiState
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(
            text = if (state.busy) "加载中…" else "⊕ 领取新卡",
        )
    }
}
