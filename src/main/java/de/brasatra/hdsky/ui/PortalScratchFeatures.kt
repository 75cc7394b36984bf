package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.gameDrops
import de.brasatra.hdsky.data.scratch
import de.brasatra.hdsky.data.scratchAction
import de.brasatra.hdsky.data.shouldResetPortalSession
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.PortalUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class PortalScratchFeatures(
    api: PortalApi,
    scope: CoroutineScope,
    state: MutableStateFlow<PortalUiState>,
    refreshWallet: () -> Unit,
    private val onAuthFailure: (Throwable) -> Unit,
) {
    /**
     * Both scratch calls go through authenticated, so a session failure from either one is
     * reported.
     */
    val scratch = ScratchController(
        scope,
        { authenticated { api.scratch() } },
        { action, card, position -> authenticated { api.scratchAction(action, card, position) } },
        refreshWallet,
    )
    private val notices = DropNoticeQueue(
        showDrop = { drop -> state.update { it.copy(dropNotice = drop) } },
        onGameLedger = { drop ->
            // Game ledger drops change the balance, so the wallet is reloaded.
            if (drop.eventKey.startsWith("game-ledger-")) refreshWallet()
        },
    )
    /**
     * When the monitor's account changes, pending notices are cleared through notices.reset.
     */
    private val monitor = GameDropMonitor(
        scope,
        fetch = { cursor -> authenticated { api.gameDrops(cursor) } },
        publish = notices::enqueue,
        onAccountChanged = notices::reset,
    )

    // Runs a portal call and reports failures that invalidate the session before rethrowing them.
    private suspend fun <T> authenticated(call: suspend () -> T): T =
        try {
            call()
        } catch (failure: PortalApiException) {
            // Only failures that invalidate the session reach onAuthFailure. Other portal errors
            // just propagate.
            if (shouldResetPortalSession(failure.statusCode, failure.message, failure.code)) {
                onAuthFailure(failure)
            }
            // Rethrown even after reporting, so the caller's own error handling still runs.
            throw failure
        }

    fun setActive(identity: String?, active: Boolean) {
        scratch.setAccount(identity)
        scratch.setForeground(active)
        monitor.setActive(identity, active)
    }

    fun enqueue(drop: ChatRandomDrop) = notices.enqueue(drop)

    fun dismiss() = notices.dismiss()

    /**
     * Clears the account on both scratch and monitor, then empties the notice queue.
     */
    fun reset() {
        scratch.setAccount(null)
        monitor.setActive(identity = null, active = false)
        notices.reset()
    }
}
