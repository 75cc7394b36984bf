/*
 * Drives the dice page from one state flow. A 5-second poll and manual refreshes read the portal's
 * dice endpoint and merge the response through parseDiceState, while the form setters change bet
 * choices only in local state. Bets are first turned into lines by diceBetLines. A one-off
 * submission posts those lines under a random request key and checks their status once if any line
 * is still pending. Auto-betting sends start, resume, pause or stop actions, and their responses
 * are merged the same way. Errors and messages stay in the state until the consume methods clear
 * them.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceBetLineStatus
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.model.diceBetLines
import de.brasatra.hdsky.model.parseDiceBetResults
import de.brasatra.hdsky.model.parseDiceState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dice forum through the portal ("VPS 中转"), which reads and posts on the forum with the site
 * cookie saved on the Resources page.
 */
class DiceForumViewModel(app: Application) : AndroidViewModel(app) {
    private val api = PortalApi(app)
    private val mutable = MutableStateFlow(DiceForumUiState())
    val state: StateFlow<DiceForumUiState> = mutable.asStateFlow()
    /**
     * The single running poll loop. setActive replaces it, and it ends when the view model's scope
     * is cancelled.
     */
    private var pollJob: Job? = null

    /** Polls every 5 s while the dice page is shown. */
    fun setActive(active: Boolean) {
        // The old loop is cancelled first, so repeated setActive(true) calls never leave two loops
        // polling at once.
        pollJob?.cancel()
        if (!active) return
        pollJob = viewModelScope.launch {
            // loading is set once per activation. The first load, whether it succeeds or fails,
            // clears it.
            mutable.update { it.copy(loading = true) }
            while (isActive) {
                load()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Runs beside the poll and is not cancelled by setActive. load clears refreshing on
            // both success and failure.
            mutable.update { it.copy(refreshing = true) }
            load()
        }
    }

    private suspend fun load() {
        try {
            val root = api.get("/api/portal/dice")
            // The response is merged onto the current state rather than replacing it, and both
            // busy flags are cleared in the same update.
            mutable.update { parseDiceState(root, it).copy(loading = false, refreshing = false) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update { it.copy(loading = false, refreshing = false, error = error.message ?: "骰子数据加载失败") }
        }
    }

    /**
     * A kind with no entry counts as off, so its first toggle turns it on.
     */
    fun toggleBet(kind: DiceBetKind) = mutable.update { it.copy(betEnabled = it.betEnabled + (kind to (it.betEnabled[kind] != true))) }

    fun setAmount(kind: DiceBetKind, value: String) =
        mutable.update { it.copy(betAmounts = it.betAmounts + (kind to value.filter(Char::isDigit).take(12))) }

    /**
     * Keeps at most 4 digits, then parses them. For example, "12345" becomes 1234, and "" or "abc"
     * becomes 0.
     */
    fun setAutoRounds(value: String) = mutable.update { it.copy(autoRounds = value.filter(Char::isDigit).take(4).toIntOrNull() ?: 0) }

    fun toggleAutoPause(kind: DiceBetKind) =
        mutable.update { it.copy(autoPauseKinds = if (kind in it.autoPauseKinds) it.autoPauseKinds - kind else it.autoPauseKinds + kind) }

    /** Posts the checked lines, one forum reply each; pending lines are asked again by request key. */
    fun submitBets() {
        val current = state.value
        // Ignores taps while a submission is running. The flag is cleared only when the coroutine
        // below finishes.
        if (current.betting) return
        // diceBetLines returns a Result. On failure its message is shown and nothing is posted.
        val lines = diceBetLines(current).getOrElse { error ->
            mutable.update { it.copy(error = error.message) }
            return
        }
        // The same key is used for the later status query, so the server can match that query to
        // this submission.
        val requestKey = UUID.randomUUID().toString()
        // Results from the previous submission are cleared before the new one starts.
        mutable.update { it.copy(betting = true, betResults = emptyList()) }
        viewModelScope.launch {
            try {
                var root = api.post("/api/portal/dice/bets", JSONObject().put("requestKey", requestKey).put("bets", lines.toJson()))
                var results = parseDiceBetResults(root)
                // The status is checked at most once, after a 1.5 s wait. Lines that are still
                // pending after that are shown as pending.
                if (results.any { it.status == DiceBetLineStatus.PENDING }) {
                    delay(STATUS_RETRY_MS)
                    root = api.getDiceBetStatus(requestKey)
                    // If the status reply has no lines, the results from the post are kept.
                    results = parseDiceBetResults(root).ifEmpty { results }
                }
                // For example, 2 successes out of 3 lines gives the message "已回帖 2/3 条".
                val ok = results.count { it.status == DiceBetLineStatus.SUCCESS }
                mutable.update {
                    // root is the status reply if a retry happened, otherwise the post reply, and
                    // the page state is merged from that one.
                    parseDiceState(root, it).copy(betting = false, betResults = results, message = "已回帖 $ok/${lines.size} 条")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(betting = false, error = error.message ?: "下注失败") }
            }
        }
    }

    fun startAutoBet() {
        val current = state.value
        // A PAUSED or ERROR run is resumed with an empty body. The current form is neither
        // validated nor re-sent.
        val resume = current.autoBet.status == "PAUSED" || current.autoBet.status == "ERROR"
        if (resume) return autoAction("resume", JSONObject())
        val lines = diceBetLines(current).getOrElse { error ->
            mutable.update { it.copy(error = error.message) }
            return
        }
        autoAction(
            "start",
            JSONObject().put("rounds", current.autoRounds).put("bets", lines.toJson())
                .put("pauseKinds", JSONArray(current.autoPauseKinds.map { it.wire })),
        )
    }

    fun pauseAutoBet() = autoAction("pause", JSONObject())

    fun stopAutoBet() = autoAction("stop", JSONObject())

    /**
     * The action name is put into the given body object itself, and the server's reply replaces
     * the page state through parseDiceState.
     */
    private fun autoAction(action: String, body: JSONObject) {
        viewModelScope.launch {
            try {
                val root = api.post("/api/portal/dice/auto", body.put("action", action))
                mutable.update { parseDiceState(root, it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(error = error.message ?: "自动下注操作失败") }
            }
        }
    }

    fun consumeMessage() = mutable.update { it.copy(message = null) }

    fun consumeError() = mutable.update { it.copy(error = null) }

    /**
     * Each line becomes an object holding the kind's wire string and its amount.
     */
    private fun List<de.brasatra.hdsky.model.DiceBetLine>.toJson() =
        JSONArray(map { JSONObject().put("kind", it.kind.wire).put("amount", it.amount) })

    private companion object {
        const val POLL_INTERVAL_MS = 5_000L
        const val STATUS_RETRY_MS = 1_500L
    }
}

/** The dice page's callbacks; the cookie gate leads to the Resources tab. */
fun createDiceForumBindings(
    state: DiceForumUiState,
    model: DiceForumViewModel,
    resources: SiteResourcesViewModel,
    portal: PortalViewModel,
    onFocused: (Boolean) -> Unit,
): DiceForumBindings = DiceForumBindings(
    state = state,
    onScreenActive = model::setActive,
    onRefresh = model::refresh,
    onOpenResources = {
        onFocused(false)
        portal.selectTab(AppTab.RESOURCES)
    },
    onToggleBet = model::toggleBet,
    onAmountChange = model::setAmount,
    onSubmitBets = model::submitBets,
    onAutoRoundsChange = model::setAutoRounds,
    onToggleAutoPause = model::toggleAutoPause,
    onStartAutoBet = model::startAutoBet,
    onPauseAutoBet = model::pauseAutoBet,
    onStopAutoBet = model::stopAutoBet,
    onConsumeMessage = model::consumeMessage,
    onConsumeError = model::consumeError,
)
