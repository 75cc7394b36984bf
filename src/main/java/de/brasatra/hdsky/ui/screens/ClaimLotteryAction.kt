/*
 * Claims a lottery prize for a winner through LotteryStore and writes the result into Compose
 * state holders that the caller supplies. The returned JSON must carry a non-blank code, and the
 * prize name falls back to the winner's own. Failures become the error text, and busy is cleared
 * on every exit, including cancellation. claimLottery is a one-shot wrapper that builds the action
 * and invokes it at once.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.LotteryWinner
import de.brasatra.hdsky.model.lotteryText
import de.brasatra.hdsky.ui.LotteryStore
import java.util.concurrent.CancellationException

class ClaimLotteryAction(
    private val id: Long,
    private val winner: LotteryWinner,
    private val key: String,
    private val prizeName: MutableState<String>,
    private val code: MutableState<String>,
    private val instructions: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val json = LotteryStore.claim(id, winner.id, key)
            val newCode = json.lotteryText("code")
            // A blank code counts as a failure, so no result field is written and the message goes
            // to error instead.
            if (newCode.isBlank()) throw IllegalStateException("领取结果无效，请重试")
            prizeName.value = json.lotteryText("prizeName").ifBlank { winner.prizeName }
            code.value = newCode
            instructions.value = json.lotteryText("instructions")
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being shown as an
            // error message.
            throw e
        } catch (e: Exception) {
            error.value = e.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
}

internal suspend fun claimLottery(
    id: Long,
    winner: LotteryWinner,
    key: String,
    prizeName: MutableState<String>,
    code: MutableState<String>,
    instructions: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) = ClaimLotteryAction(id, winner, key, prizeName, code, instructions, error, busy)()
