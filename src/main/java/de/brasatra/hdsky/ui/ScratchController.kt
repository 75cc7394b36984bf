/*
 * Holds one account's scratch-card screen state in a StateFlow, loading snapshots through fetch
 * and sending actions through mutate. Polling runs only while the page is active, the app is in
 * the foreground and an account is set. Every request goes through submit, where inFlight allows
 * one at a time and the generation token drops results that arrive after an account switch. A
 * failed action sets needsReconcile, so the next user action is turned into a refresh.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ScratchSnapshot
import de.brasatra.hdsky.model.ScratchUiState
import de.brasatra.hdsky.model.scratchRemainingSeconds

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ScratchController(
    private val scope: CoroutineScope,
    private val fetch: suspend () -> ScratchSnapshot,
    private val mutate: suspend (String, Long?, Int?) -> ScratchSnapshot,
    private val refreshWallet: () -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    private var account: String? = null
    // Incremented on every account change; each request captures it and ignores its own result if
    // it no longer matches.
    private var generation = 0L
    private var pageActive = false
    private var foreground = true
    private var polling: Job? = null
    private var request: Job? = null
    private val mutable = MutableStateFlow(ScratchUiState())
    val state = mutable.asStateFlow()
    private val inFlight = AtomicBoolean(false)

    fun setAccount(value: String?) {
        if (account == value) return
        account = value
        // The old request's finally block skips clearing inFlight once generation has moved on, so
        // it is cleared here; without that, the new account could never submit.
        generation++
        request?.cancel()
        polling?.cancel()
        inFlight.set(false)
        mutable.value = ScratchUiState()
        restartPolling()
    }

    fun setActive(active: Boolean) {
        pageActive = active
        restartPolling()
    }

    fun setForeground(active: Boolean) {
        foreground = active
        restartPolling()
    }

    private fun restartPolling() {
        // Cancelling first means toggling active or foreground never leaves two polling loops
        // running.
        polling?.cancel()
        if (!pageActive || !foreground || account == null) return
        // Loads once immediately; the loop below then only refreshes when an open card has run out
        // of time.
        refresh()
        polling = scope.launch {
            while (isActive) {
                delay(3000)
                val card = mutable.value.snapshot.card
                // For example, an open card with 0 seconds left triggers a refresh on every
                // 3-second tick, and inFlight drops a tick that overlaps a running request.
                if (card?.open == true && scratchRemainingSeconds(card, now()) == 0L) refresh()
            }
        }
    }

    fun refresh() = submit(null, null)

    fun action(action: String, position: Int? = null) {
        val current = mutable.value
        // After a failed action, any action only refreshes.
        if (current.needsReconcile) {
            refresh()
            return
        }
        val card = current.snapshot.card
        // Start needs no open card, every other action needs one, and reveal also needs an
        // unopened cell at that position.
        if (action == "start" && card?.open == true) return
        if (action != "start" && card?.open != true) return
        if (action == "reveal") {
            val cell = card?.cells?.firstOrNull { it.position == position } ?: return
            if (cell.opened) return
        }
        // An open card with no time left is refreshed instead of being acted on.
        if (action != "start" && scratchRemainingSeconds(card, now()) == 0L) {
            refresh()
            return
        }
        submit(action, position)
    }

    private fun submit(action: String?, position: Int?) {
        if (account == null || !inFlight.compareAndSet(false, true)) return
        // Results are dropped once the account has changed in the meantime.
        val token = generation
        // Read before launching, so the mutation targets the card shown when the user acted.
        val cardId = mutable.value.snapshot.card?.id
        val reconcileAfterFailure = mutable.value.needsReconcile
        mutable.update { it.copy(busy = true, error = null, revealingPosition = position) }
        request = scope.launch {
            try {
                val snapshot = action?.let { mutate(it, cardId, position) } ?: fetch()
                if (generation == token) {
                    mutable.value = ScratchUiState(snapshot = snapshot)
                    // The wallet is refreshed after an action, or after a refresh that follows a
                    // failure.
                    if (action != null || reconcileAfterFailure) refreshWallet()
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                try {
                    if (generation == token) {
                        val message = e.message ?: "网络连接失败"
                        mutable.update { it.copy(error = message, needsReconcile = true) }
                        // After a failed action, the latest card is fetched so the user sees which
                        // cells really opened; if that fetch fails too, the error state stays.
                        if (action != null) {
                            val latest = fetch()
                            if (generation == token) {
                                mutable.value = ScratchUiState(
                                    snapshot = latest,
                                    error = "$message；已查询最新卡片，可重试未打开格子"
                                )
                                refreshWallet()
                            }
                        }
                    }
                } catch (refreshFailure: CancellationException) {
                    throw refreshFailure
                } catch (ignored: Exception) {}
            } finally {
                // A stale request leaves these flags alone because setAccount has already reset
                // them.
                if (generation == token) {
                    inFlight.set(false)
                    mutable.update { it.copy(busy = false, revealingPosition = null) }
                }
            }
        }
    }
}
