package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.DiceForumUiState

// List item showing the statistics card of the dice screen.
internal class DiceContentStatisticsLambda(
    private val state: DiceForumUiState,
) {
    @Composable
    fun invoke(lazyItem: LazyItemScope) {
        // Shows the state fixed at construction; newer state needs a new instance.
        DiceStatisticsCard(state)
    }
}
