/*
 * Renders the reveal-all button text with the price of every unopened cell; buttonScope is unused
 * and only fits a RowScope content signature.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Button label showing the total cost of revealing all remaining cells.
internal class ScratchTicketCostLabel(
    private val card: de.brasatra.hdsky.model.ScratchCard,
    private val state: de.brasatra.hdsky.model.ScratchUiState
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Assumes nine cells: openedCount 3 and cost 100 give (9 - 3) * 100 = 600.
        Text(
            "一键刮开 · ${(9 - card.openedCount) * state.snapshot.cost}",
            fontSize = 12.sp
        )
    }
}
