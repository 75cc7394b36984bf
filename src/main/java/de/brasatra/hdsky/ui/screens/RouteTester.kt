/*
 * Binds the user id and account once, so callers can probe any route by passing only the route to
 * this suspending function and get its test result back.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.EmbyRouteTestResult
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.model.EmbyRoute

/**
 * 单条路由的连通性探测：用给定的 [uid]/[server] 调 [ExternalViewing.testRoute]。
 */
internal class RouteTester(
    private val viewing: ExternalViewing,
    private val uid: Long,
    private val server: ExternalEmbyAccount,
) : suspend (EmbyRoute) -> EmbyRouteTestResult {
    override suspend fun invoke(route: EmbyRoute) = viewing.testRoute(uid, server, route)
}
