/*
 * Turns the dice screen's bet panel into a lazy-list item. The constructor stores the current
 * DiceForumUiState and nine event callbacks, and invoke passes all of them straight to
 * DiceBetPanel.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceForumUiState

// List item showing the bet panel of the dice screen.
internal class DiceContentItemLambda(
    private val state: DiceForumUiState,
    private val onToggleBet: (DiceBetKind) -> Unit,
    private val onAmountChange: (DiceBetKind, String) -> Unit,
    private val onSubmitBets: () -> Unit,
    private val onAutoRoundsChange: (String) -> Unit,
    private val onToggleAutoPause: (DiceBetKind) -> Unit,
    private val onStartAutoBet: () -> Unit,
    private val onPauseAutoBet: () -> Unit,
    private val onStopAutoBet: () -> Unit,
) {
    @Composable
    fun invoke(lazyItem: LazyItemScope) {
        // Some callbacks are renamed: onToggleBet becomes onToggle, onSubmitBets becomes onSubmit,
        // onAutoRoundsChange becomes onRoundsChange and onToggleAutoPause becomes onTogglePause.
        DiceBetPanel(
            state = state,
            onToggle = onToggleBet,
            onAmountChange = onAmountChange,
            onSubmit = onSubmitBets,
            onRoundsChange = onAutoRoundsChange,
            onTogglePause = onToggleAutoPause,
            onStartAutoBet = onStartAutoBet,
            onPauseAutoBet = onPauseAutoBet,
            onStopAutoBet = onStopAutoBet,
        )
    }
}
