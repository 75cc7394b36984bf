/*
 * Click handler that starts a lottery code claim: it marks the request busy, clears any old error,
 * then launches claimLottery in the given scope with the states it fills.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.LotteryWinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClaimLotteryCodeAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val id: Long,
    private val winner: LotteryWinner,
    private val key: String,
    private val prizeName: MutableState<String>,
    private val code: MutableState<String>,
    private val instructions: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
      // Set synchronously, before the coroutine starts, so the busy label and error reset show on
      // the very next frame.
      busy.value = true
      error.value = ""
      scope.launch {
        claimLottery(id, winner, key, prizeName, code, instructions, error, busy)
      }
    }
}
