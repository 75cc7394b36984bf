/*
 * Adapts an EmbyRouteTester into a suspend function of a route, so each route test runs against
 * the one session fixed at construction.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyRouteTestResult
import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession

internal class EmbyViewModelTestRoutes(
    private val probe: EmbyRouteTester,
    private val owner: EmbySession
) : suspend (EmbyRoute) -> EmbyRouteTestResult {
    override suspend operator fun invoke(route: EmbyRoute): EmbyRouteTestResult =
        probe.test(owner, route)
}
