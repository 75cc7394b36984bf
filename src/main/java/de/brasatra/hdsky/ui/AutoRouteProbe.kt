/*
 * Runs a failover probe of one route, handing probeFailoverRoute the view model's API, this tester
 * and the session's verified server key.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession

internal class AutoRouteProbe(
    private val viewModel: EmbyViewModel,
    private val tester: EmbyRouteTester,
) {
    /**
     * Passes null as the key when verifiedScope returns null.
     */
    suspend operator fun invoke(
        session: EmbySession,
        route: EmbyRoute,
    ): Long =
        probeFailoverRoute(
            viewModel.api,
            tester,
            session,
            route,
            viewModel
                .hybrid
                .repository
                .verifiedScope(session)
                ?.serverKey,
        )
}
