package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.ui.LotteryStore

// Joining runs at once; any other action asks for confirmation first.
internal class DetailClickAction(
    private val action: String,
    private val value: Lottery,
    private val confirming: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
        // Other actions only record the pending action name; ConfirmLotteryAction later runs it
        // for state.selected.
        if (action == "join") LotteryStore.act(value.id, action) else confirming.value = action
      }
}
