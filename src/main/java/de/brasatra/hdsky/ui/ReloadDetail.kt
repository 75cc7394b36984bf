/*
 * Fetches one lottery's detail and writes it into LotteryStore state, but only while the token
 * still equals LotteryStore.revision and that lottery is still selected.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.parseLottery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun reloadDetail(id: Long, token: Int) {
    try {
        // A non-object response fails this cast and is handled by the generic catch below.
        val response = LotteryStore.api.get("/api/portal/lotteries/$id") as JSONObject
        val lottery = parseLottery(response.getJSONObject("lottery"))
        // Drop the result if a newer request started or another lottery got selected meanwhile
        if (token != LotteryStore.revision || LotteryStore.state.value.selected != id) return
        LotteryStore.mutable.update { it.copy(detail = lottery, detailLoading = false, error = "") }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // The same staleness check as above: failures of outdated requests are dropped silently.
        if (token == LotteryStore.revision && LotteryStore.state.value.selected == id) {
            LotteryStore.mutable.update { it.copy(detailLoading = false, error = error.message.orEmpty()) }
        }
    }
}
