package de.brasatra.hdsky.data

import android.os.SystemClock
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession

data class EmbyRouteTestResult(val latencyMs: Long)

/**
 * Checks a route with the session's credentials: the server's public info, then the user's views
 * at the route's URL. The latency is the time of the views call, at least 1 ms.
 */
class EmbyRouteTester(
    private val api: EmbyApi = EmbyApi(),
) {
    suspend fun test(session: EmbySession, route: EmbyRoute): EmbyRouteTestResult {
        val probe = session.copy(serverUrl = route.url)
        api.hybridRaw(probe, "System/Info/Public")
        val started = SystemClock.elapsedRealtime()
        api.hybridRaw(probe, "Users/${session.userId}/Views")
        return EmbyRouteTestResult((SystemClock.elapsedRealtime() - started).coerceAtLeast(1L))
    }
}
