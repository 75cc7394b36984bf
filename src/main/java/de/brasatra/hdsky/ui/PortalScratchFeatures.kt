/*
 * Combines scratch-card calls, game-drop polling and drop notices around one shared UI state.
 * Every portal call here goes through a wrapper that reports session-ending failures before
 * rethrowing them. The composable effect controls activation. It builds an account key from the
 * authenticated account. It then marks the features foreground only while the lifecycle is resumed
 * and the games tab is selected, and turns them off again when leaving.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.gameDrops
import de.brasatra.hdsky.data.scratch
import de.brasatra.hdsky.data.scratchAction
import de.brasatra.hdsky.data.shouldResetPortalSession
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.PortalUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PortalScratchFeatures(
    api: PortalApi,
    scope: CoroutineScope,
    state: MutableStateFlow<PortalUiState>,
    refreshWallet: () -> Unit,
    private val onAuthFailure: (Throwable) -> Unit,
) {
    /**
     * Both scratch calls are wrapped, so a session-ending failure is reported whichever call hits
     * it.
     */
    val scratch = ScratchController(
        scope,
        { authenticated { api.scratch() } },
        { action, card, position -> authenticated { api.scratchAction(action, card, position) } },
        refreshWallet,
    )
    /**
     * A notice is shown by copying the drop into randomDropNotice on the shared state.
     */
    private val notices = DropNoticeQueue(
        show = { drop -> state.update { it.copy(randomDropNotice = drop) } },
        onShown = { drop ->
            // Game ledger drops change the balance, so the wallet is reloaded.
            if (drop.eventKey.startsWith("game-ledger-")) refreshWallet()
        },
    )
    /**
     * The monitor fetches drops by cursor and feeds them into the same queue that enqueue uses.
     */
    private val monitor = GameDropMonitor(
        scope,
        fetch = { cursor -> authenticated { api.gameDrops(cursor) } },
        show = notices::enqueue,
        reset = notices::reset,
    )

    // Runs a portal call and reports failures that invalidate the session before rethrowing them.
    private suspend fun <T> authenticated(call: suspend () -> T): T =
        try {
            call()
        } catch (failure: PortalApiException) {
            if (shouldResetPortalSession(failure.statusCode, failure.message, failure.code)) {
                onAuthFailure(failure)
            }
            throw failure
        }

    /**
     * The identity always reaches both consumers, while the active flag alone decides foreground
     * and polling.
     */
    fun setActive(identity: String?, active: Boolean) {
        scratch.setAccount(identity)
        scratch.setForeground(active)
        monitor.setActive(identity, active)
    }

    fun enqueue(drop: ChatRandomDrop) = notices.enqueue(drop)

    fun dismiss() = notices.dismiss()

    fun reset() {
        scratch.setAccount(null)
        monitor.setActive(identity = null, active = false)
        notices.reset()
    }
}

@Composable
fun GameDropMonitoringEffect(
    state: PortalUiState,
    features: PortalScratchFeatures,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Yields a key such as "type:uid", or null when signed out, so login, logout or an account
    // switch restarts the effect.
    val accountKey = state.account?.takeIf { state.authenticated }?.let { "${it.identityType}:${it.hdskyUid}" }
    val resumedGamesTab = state.authenticated && state.selectedTab == AppTab.GAMES
    LaunchedEffect(lifecycleOwner, accountKey, resumedGamesTab) {
        // Starts inactive so the features stay off while the lifecycle is below RESUMED.
        features.setActive(accountKey, false)
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            features.setActive(accountKey, resumedGamesTab)
            try {
                awaitCancellation()
            } finally {
                // Runs on pause or on an effect restart, so polling stops whenever the screen
                // leaves RESUMED.
                features.setActive(accountKey, false)
            }
        }
    }
}
