/*
 * Runs at most one polling loop, which fetches ledger rows after the cursor position. It feeds
 * them through a GameDropCursor and hands each resulting drop to show. setActive cancels any
 * running loop. On an identity change it also replaces the cursor and calls reset. A generation
 * counter lets a replaced loop stop even after its fetch has already returned.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.GameDropLedgerRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Polls the game drop ledger for the active account and shows new drops. */
class GameDropMonitor(
    private val scope: CoroutineScope,
    private val fetch: suspend (afterId: Long?) -> List<GameDropLedgerRow>,
    private val show: (ChatRandomDrop) -> Unit,
    private val reset: () -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Bumped on every setActive call; a loop keeps going only while its captured value still
     * matches.
     */
    private var generation = 0L
    private var account: String? = null
    private var cursor = GameDropCursor()
    private var job: Job? = null

    fun setActive(identity: String?, active: Boolean) {
        generation += 1L
        val currentGeneration = generation
        job?.cancel()

        if (identity != account) {
            account = identity
            cursor = GameDropCursor()
            reset()
        }
        if (identity == null || !active) return

        job = scope.launch {
            while (isActive && currentGeneration == generation) {
                try {
                    val requestAfter = cursor.afterId
                    val rows = fetch(requestAfter)
                    // Rows fetched for a superseded call are discarded instead of reaching the new
                    // cursor.
                    if (currentGeneration != generation) return@launch

                    cursor.accept(rows, now()).forEach(show)
                    val advanced = (cursor.afterId ?: 0L) > (requestAfter ?: 0L)
                    // A full page that moved the cursor may have more rows behind it.
                    if (rows.size == 50 && requestAfter != null && advanced) {
                        delay(100L)
                        continue
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
                // Ignored fetch errors also land here, so failures are retried every two seconds.
                delay(2_000L)
            }
        }
    }

}
