package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.DiceRoundRecord

// List item showing one round record of the dice screen.
internal class DiceRecordItemLambda(
    private val items: List<DiceRoundRecord>,
) {
    @Composable
    fun invoke(lazyItem: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val row = items[index]
        DiceRecordRow(row)
    }
}
