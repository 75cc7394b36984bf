/*
 * Moves an Emby session to another route by testing untried, allowed candidates whose URL differs
 * from the session's server and selecting them fastest first until one succeeds. The attempted
 * route ids persist between calls and are cleared by loaded() or when the owner's user and device
 * pair changes.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class EmbyBrowseRouteFailover(
    private val current: () -> EmbyUiState,
    private val session: () -> EmbySession?,
    private val selection: EmbyRouteSelectionController
) {
    val tester = EmbyRouteTester()
    private val attempted = mutableSetOf<String>()
    private var ownerKey = ""

    fun loaded() {
        attempted.clear()
    }

    suspend fun switch(owner: EmbySession): Boolean {
        val key = "${owner.userId}|${owner.deviceId}"
        // A different user or device pair starts with an empty attempted set.
        if (key != ownerKey) {
            ownerKey = key
            attempted.clear()
        }
        val state = current()
        // The active route is marked attempted so it is excluded as a candidate.
        attempted.add(state.activeRouteId)
        val routes = state.routes.filter {
            it.id !in attempted &&
                it.url != owner.serverUrl &&
                isAllowedEmbyServerUrl(it.url)
        }
        // Test all candidate routes in parallel and order the reachable ones by latency
        val ordered = coroutineScope {
            routes.map { route ->
                async {
                    try {
                        route to tester.test(owner, route).latencyMs
                    } catch (e: CancellationException) {
                        // Rethrown so the scope cancels; any other failure drops that route.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
            }.awaitAll().filterNotNull().sortedBy { it.second }
        }
        for ((route) in ordered) {
            // If the session changed meanwhile, stop and report true.
            if (session() != owner) return true
            attempted.add(route.id)
            // Turns the callback select into a suspend result, ignoring callbacks after
            // cancellation.
            val switched = suspendCancellableCoroutine<Boolean> { cont ->
                selection.select(route.id) { ok ->
                    if (cont.isActive) cont.resume(ok)
                }
            }
            if (switched) return true
        }
        // Reached when no route answered or every selection failed.
        return false
    }
}
