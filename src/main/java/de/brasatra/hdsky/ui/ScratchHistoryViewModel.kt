/*
 * Loads Scratch-Watcher history pages for the bound account and publishes them as one state
 * stream. bind resets the state for a new uid, and select resets it for a new period and then
 * loads. load either replaces the page or appends the records behind the next cursor. Each load
 * takes a generation token, so stale responses are dropped.
 */
package de.brasatra.hdsky.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.scratchHistory

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Loads Scratch-Watcher's history records for the bound account.
 *
 * • The generation counter prevents late pages or failures from overwriting
 *   a newer request or a new user.
 */
internal class ScratchHistoryViewModel(app: Application) : AndroidViewModel(app) {
    private val api = PortalApi(app)
    private val mutable = MutableStateFlow(ScratchHistoryState())
    val state: StateFlow<ScratchHistoryState> = mutable.asStateFlow()
    private var owner = 0L
    private var generation = 0L
    private var job: Job? = null

    /** Switches/clears history when the account changes. */
    fun bind(uid: Long) {
        // Rebinding the same uid keeps the current records and any running load.
        if (owner == uid) return
        owner = uid
        generation++
        job?.cancel()
        mutable.value = ScratchHistoryState()
    }

    fun select(period: String) {
        require(period in setOf("today", "history"))
        if (period == state.value.period) return
        mutable.value = ScratchHistoryState(period = period)
        load()
    }

    fun load(more: Boolean = false) {
        if (owner <= 0L) return
        val current = state.value
        // Paging is skipped while a load is busy or when there is no next cursor, and a null page
        // counts as having none.
        if (more && (current.busy || current.page?.nextCursor == null)) return
        val token = ++generation
        job?.cancel()
        mutable.update { it.copy(busy = true, error = null) }
        job = viewModelScope.launch {
            try {
                val result = api.scratchHistory(
                    current.period,
                    if (more) current.page?.nextCursor else null,
                )
                // A later load or bind has bumped generation, so this response is stale.
                if (token != generation) return@launch
                // page is non-null here because of the cursor guard above. The merge keeps the
                // first record for each id, so ids 1,2,3 plus 3,4 give 1,2,3,4.
                val records = if (more) (current.page!!.records + result.records).distinctBy { it.id }
                else result.records
                mutable.value = ScratchHistoryState(
                    period = current.period,
                    page = result.copy(records = records),
                )
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation is not shown as an error.
                throw cause
            } catch (e: Exception) {
                if (token == generation) mutable.update { it.copy(busy = false, error = "记录暂不可用，请刷新重试") }
            }
        }
    }

}
