/*
 * Loads pages of lottery records for the current tab, either from the first page or from the saved
 * cursor. Each load takes a sequence number per loading state. Only the newest load whose tab is
 * still selected writes records, cursor, error or loading, so a late reply is dropped.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.Lottery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import de.brasatra.hdsky.ui.LotteryStore
import java.util.WeakHashMap

/**
 * Counters keyed by the loading state object, and the weak keys let an entry go once that state is
 * no longer referenced.
 */
private val lotteryLoads = WeakHashMap<MutableState<Boolean>, Long>()

private fun nextLotteryLoad(loading: MutableState<Boolean>): Long = synchronized(lotteryLoads) {
    ((lotteryLoads[loading] ?: 0L) + 1).also { lotteryLoads[loading] = it }
}

private fun isLatestLotteryLoad(loading: MutableState<Boolean>, load: Long): Boolean =
    synchronized(lotteryLoads) { lotteryLoads[loading] == load }

class ResetLotteriesAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val cursor: MutableLongState,
    private val records: MutableState<List<Lottery>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { loadLotteries(loading, tab, cursor, records, error, true) }
    }
}

/** Loads the record page of the current tab: the first page when reset, else the next one. */
internal suspend fun loadLotteries(
    loading: MutableState<Boolean>,
    tab: MutableState<String>,
    cursor: MutableLongState,
    records: MutableState<List<Lottery>>,
    error: MutableState<String>,
    reset: Boolean,
) {
    // A reset always runs, even over an active load, which it then supersedes, while a plain
    // reload is skipped during loading.
    if (loading.value && !reset) return
    val requestTab = tab.value
    val load = nextLotteryLoad(loading)
    loading.value = true
    try {
        val result = LotteryStore.records(requestTab, if (reset) 0 else cursor.longValue)
        if (tab.value == requestTab && isLatestLotteryLoad(loading, load)) {
            // Appended pages are deduplicated by id, for example holding 1,2 and receiving 2,3
            // gives 1,2,3.
            records.value = if (reset) result.first else (records.value + result.first).distinctBy { it.id }
            cursor.longValue = result.second
            error.value = ""
        }
    } catch (exception: kotlinx.coroutines.CancellationException) {
        throw exception
    } catch (exception: Exception) {
        if (tab.value == requestTab && isLatestLotteryLoad(loading, load)) error.value = exception.message.orEmpty()
    } finally {
        // Only the newest load clears the flag, so an older load that finishes leaves it set for
        // the one still running.
        if (tab.value == requestTab && isLatestLotteryLoad(loading, load)) loading.value = false
    }
}
