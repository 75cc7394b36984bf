/*
 * Writes today's free-spin count and a "detail" lobby entry into shared Compose state, then
 * selects the lucky game and reports focus. Both state writes come before selectGame and the focus
 * callback, so code run by those calls can already read the new values.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

// Opens the lucky game detail, prefilled with today's free spins.
private class LuckyGameDetailLambda(
    private val state: PortalUiState,
    private val viewModel: PortalViewModel,
    private val onGameFocusedChange: (Boolean) -> Unit,
    private val freeSpinPrefillState: MutableState<Int>,
    private val pendingLobbyEntryState: MutableState<String?>,
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        // The Int is read once at call time, so later changes to todayInfo do not update the
        // prefill.
        freeSpinPrefillState.value = state.todayInfo.freeSpins
        pendingLobbyEntryState.value = "detail"
        viewModel.selectGame(GameKind.LUCKY)
        onGameFocusedChange(true)
    }
}
