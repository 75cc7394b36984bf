/*
 * Runs a health probe on each route at once and reports status maps to onUpdate as results arrive.
 * test first cancels any earlier run, then reports every route as TESTING, then launches one child
 * coroutine per route inside a single job. Each finished probe writes into a shared map and
 * reports a full copy of it.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApiException
import de.brasatra.hdsky.data.EmbyRouteTestResult
import de.brasatra.hdsky.data.external.ExternalEmbyError
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class EmbyRouteTestCoordinator(
    private val scope: CoroutineScope,
    private val onUpdate: (Map<String, EmbyRouteHealth>) -> Unit,
) {
    /**
     * Holds only the latest run, so cancel stops the current probes and nothing older.
     */
    private var testJob: Job? = null

    fun cancel() {
        testJob?.cancel()
    }

    fun test(routes: List<EmbyRoute>, probeRoute: suspend (EmbyRoute) -> EmbyRouteTestResult) {
        // Cancelling first stops a slower earlier run from reporting over the new one.
        cancel()
        if (routes.isEmpty()) {
            onUpdate(emptyMap())
            return
        }

        val snapshot = routes.toList()
        onUpdate(snapshot.associate { route -> route.id to EmbyRouteHealth(EmbyRouteTestStatus.TESTING) })
        testJob = scope.launch {
            coroutineScope {
                // Seeded with TESTING so every update lists all routes, not just the finished
                // ones; routes with the same id share one entry.
                val accumulated = ConcurrentHashMap<String, EmbyRouteHealth>(
                    snapshot.associate { route -> route.id to EmbyRouteHealth(EmbyRouteTestStatus.TESTING) },
                )
                val jobs = snapshot.map { route ->
                    launch {
                        val result = testRoute { probeRoute(route) }
                        // Drops a probe result that finishes after cancel, so a stale status never
                        // reaches onUpdate.
                        ensureActive()
                        accumulated[route.id] = result
                        onUpdate(accumulated.toMap())
                    }
                }
                jobs.forEach { it.join() }
            }
        }
    }

    private suspend fun testRoute(probeRoute: suspend () -> EmbyRouteTestResult): EmbyRouteHealth = try {
        val result = probeRoute()
        EmbyRouteHealth(EmbyRouteTestStatus.ONLINE, result.latencyMs)
    } catch (error: CancellationException) {
        // Rethrown so that cancelling is not reported as OFFLINE.
        throw error
    } catch (error: Throwable) {
        EmbyRouteHealth(EmbyRouteTestStatus.OFFLINE, errorMessage = routeErrorMessage(error))
    }

    private fun routeErrorMessage(error: Throwable): String = when (error) {
        is EmbyApiException -> statusMessage(error.statusCode)
        is ExternalEmbyError -> statusMessage(error.status)
        is IllegalArgumentException -> "线路地址或服务器身份不匹配"
        else -> "网络不可达"
    }

    /**
     * For example, status 403 maps to the auth message, and 500 becomes the generic message with
     * "(500)" appended.
     */
    private fun statusMessage(status: Int): String = when (status) {
        401, 403 -> "鉴权失败"
        404 -> "接口不可用"
        else -> "请求失败 ($status)"
    }
}
