/*
 * Fetches the chat command list from the portal API and writes it into LotteryStore state, but
 * only while the revision token captured at construction still matches.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatCommand
import de.brasatra.hdsky.model.lotteryRows
import de.brasatra.hdsky.model.lotteryText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class LotteryStoreCommands(
    private val token: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed request leaves the state unchanged, while cancellation is rethrown so the
        // coroutine still stops.
        val json: JSONObject = try {
            LotteryStore.api.get("/api/portal/chat/commands")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return
        }
        try {
            // Each row's command and description become a ChatCommand; any parse error is
            // swallowed below, keeping the previous commands.
            val commands = json.optJSONArray("commands").lotteryRows { item ->
                ChatCommand(
                    command = item.lotteryText("command"),
                    description = item.lotteryText("description"),
                )
            }
            // Results of an outdated revision are dropped.
            if (token == LotteryStore.revision)
                LotteryStore.mutable.update { state -> state.copy(commands = commands) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
        }
    }
}
