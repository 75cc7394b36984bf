/*
 * Confirm handler that applies the pending action to the lottery selected at click time through
 * LotteryStore, then clears the pending confirmation.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.ui.LotteryState
import de.brasatra.hdsky.ui.LotteryStore

internal class ConfirmLotteryAction(
    private val state: LotteryState,
    private val action: String,
    private val confirming: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
              LotteryStore.act(state.selected, action)
            confirming.value = null
          }
}
