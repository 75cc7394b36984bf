/*
 * Handles a network playback failure by probing the other allowed routes in parallel, then asking
 * the switch callback to move playback to each route in turn, fastest first, until one succeeds or
 * none remain. tryFailure checks the failure synchronously and starts at most one coroutine in the
 * given scope. The running flag and the attempted set are shared between tryFailure and that
 * coroutine, and both are reset when the failed item or account changes. probeFailoverRoute
 * matches the shape of the probe parameter and fails when a route answers for a different server.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.data.verifyHybridScope
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Reacts to Emby network playback errors by switching to an alternate route,
 *  resuming at the position where playback failed. */
class EmbyAutoRouteFailover(
    private val scope: CoroutineScope,
    private val state: () -> EmbyUiState,
    private val session: () -> EmbySession?,
    internal val probe: suspend (EmbySession, EmbyRoute) -> Long,
    private val switch: (String, Long, Boolean, (Boolean) -> Unit) -> Unit,
    private val onExhausted: (EmbyPlaybackFailure) -> Unit,
) {
    private companion object {
        /**
         * Only these two reason codes trigger failover; any other reason makes tryFailure return
         * false at once.
         */
        val NETWORK_ERRORS = setOf(
            "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED",
            "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT",
        )
    }

    /**
     * While a run is in progress, further failures for the same item and account return true
     * without starting a second run.
     */
    private var running = false
    private var itemId = ""
    private var accountKey = ""
    /**
     * Route ids already tried for the current item and account, including the route that was
     * active when each failure arrived.
     */
    private val attempted = mutableSetOf<String>()

    /**
     * Returns true when this class has taken the failure, either by starting a run or because one
     * is already running. Returns false on a wrong reason, no session, a stale item or play
     * session, or no untried allowed route.
     */
    fun tryFailure(failure: EmbyPlaybackFailure): Boolean {
        if (failure.reason !in NETWORK_ERRORS) return false
        val active = session() ?: return false
        val current = state()
        if (
            current.selectedItem?.id != failure.item.id ||
            current.playbackSource?.playSessionId != failure.source.playSessionId
        ) return false

        // A different user or device counts as a new scope, so u1|d1 followed by u1|d2 clears the
        // attempted set.
        val scopeKey = "${active.userId}|${active.deviceId}"
        if (itemId != failure.item.id || accountKey != scopeKey) {
            itemId = failure.item.id
            accountKey = scopeKey
            attempted.clear()
            running = false
        }
        if (running) return true

        attempted += current.activeRouteId
        val candidates = current.routes.filter { route ->
            route.id !in attempted &&
                route.url != active.serverUrl &&
                isAllowedEmbyServerUrl(route.url)
        }
        if (candidates.isEmpty()) return false

        running = true
        scope.launch {
            try {
                // Probe all candidate routes concurrently and try them fastest first;
                // routes whose probe fails are skipped.
                val probedRoutes = coroutineScope {
                    candidates.map { route ->
                        async {
                            // Cancellation is rethrown so cancelling the scope stops the probes;
                            // any other exception drops only that route.
                            try {
                                route to probe(active, route)
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (_: Exception) {
                                null
                            }
                        }
                    }.awaitAll().filterNotNull().sortedBy { (_, milliseconds) -> milliseconds }
                }

                for ((route, _) in probedRoutes) {
                    // Rechecked before each switch, because the item, session or playback source
                    // may have changed during probing or an earlier switch.
                    if (!isCurrent(active, failure)) {
                        running = false
                        return@launch
                    }
                    attempted += route.id
                    // The isActive guard ignores a repeated callback, or one that arrives after
                    // cancellation.
                    val succeeded = suspendCancellableCoroutine<Boolean> { continuation ->
                        switch(route.id, failure.positionMs, true) { success ->
                            if (continuation.isActive) continuation.resume(success)
                        }
                    }
                    if (succeeded) {
                        running = false
                        return@launch
                    }
                }
                // Unlike isCurrent, this check does not compare the play session id.
                if (session() == active && state().selectedItem?.id == failure.item.id) onExhausted(failure)
                running = false
            } catch (cause: Throwable) {
                // Clears the flag on any error, cancellation included, so a later failure can
                // start a new run.
                running = false
                throw cause
            }
        }
        return true
    }
    private fun isCurrent(active: EmbySession, failure: EmbyPlaybackFailure): Boolean {
        return session() == active &&
            state().selectedItem?.id == failure.item.id &&
            state().playbackSource?.playSessionId == failure.source.playSessionId
    }
}

internal suspend fun probeFailoverRoute(
    api: EmbyApi,
    tester: EmbyRouteTester,
    owner: EmbySession,
    route: EmbyRoute,
    expectedServerKey: String?
): Long {
    // Latency is measured first. The route URL is then checked through a session copy. A null
    // expectedServerKey skips only the key comparison, because verifyHybridScope still runs.
    val checked = tester.test(owner, route)
    val probeSession = owner.copy(serverUrl = route.url)
    val identity = api.verifyHybridScope(probeSession)
    require(expectedServerKey == null || expectedServerKey == identity.serverKey) { "线路服务器不匹配" }
    return checked.latencyMs
}
