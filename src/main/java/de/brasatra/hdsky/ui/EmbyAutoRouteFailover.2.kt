package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.data.verifyHybridScope
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession

internal suspend fun probeFailoverRoute(
    api: EmbyApi,
    tester: EmbyRouteTester,
    owner: EmbySession,
    route: EmbyRoute,
    expectedServerKey: String?
): Long {
    val checked = tester.test(owner, route)
    // Identity is checked at the route's URL, not the owner's.
    val probeSession = owner.copy(url = route.url)
    val identity = api.verifyHybridScope(probeSession)
    // A null key accepts any server; a mismatch throws IllegalArgumentException.
    require(expectedServerKey == null || expectedServerKey == identity.serverKey) { "线路服务器不匹配" }
    return checked.latencyMs
}
