/*
 * Posts one lottery action to the portal with the pending operation's request key, then folds the
 * response into shared state. The token is compared with the current revision after the await, so
 * a result arriving after an account switch is dropped.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.lotteryDefinitiveFailure
import de.brasatra.hdsky.model.lotteryText
import de.brasatra.hdsky.model.parseLottery
import de.brasatra.hdsky.ui.LotteryStore.api
import de.brasatra.hdsky.ui.LotteryStore.clearPending
import de.brasatra.hdsky.ui.LotteryStore.ensureAccount
import de.brasatra.hdsky.ui.LotteryStore.mutable
import de.brasatra.hdsky.ui.LotteryStore.refresh
import de.brasatra.hdsky.ui.LotteryStore.revision
import de.brasatra.hdsky.ui.LotteryStore.wallet

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import org.json.JSONObject

internal suspend fun runLotteryAction(current: LotteryState, id: Long, action: String, op: LotteryPending, token: Int) {
    try {
        ensureAccount(current.owner)
        val path = "/api/portal/lotteries/$id/$action"
        val result = api.post(path, JSONObject().put("requestKey", op.key))
        // A stale token skips clearing the pending action, the wallet reload and the refresh
        // alike.
        if (token == revision) {
            clearPending()
            val lottery = result.optJSONObject("lottery")?.let(::parseLottery)
            mutable.update {
                // Detail is replaced only while the returned lottery is still the selected one; in
                // the list, only the entry with a matching id is swapped.
                it.copy(
                    detail = lottery?.let { value -> if (it.selected == id) value else null } ?: it.detail,
                    items = if (lottery == null) it.items else it.items.map { item -> if (item.id == id) lottery else item },
                    message = result.lotteryText("message"),
                )
            }
            wallet.invoke()
            refresh()
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is never shown as a failed action.
        throw error
    } catch (error: Exception) {
        if (token == revision) {
            // Only a definitive failure drops the pending key; otherwise it stays so the same
            // request can be retried.
            if (error is PortalApiException && lotteryDefinitiveFailure(error.statusCode, error.message)) clearPending()
            mutable.update { it.copy(message = error.message ?: "结果待确认，请重试原操作") }
        }
    } finally {
        // Only the latest account generation may clear the in-flight flag.
        if (token == revision) mutable.update { it.copy(busy = false) }
    }
}
