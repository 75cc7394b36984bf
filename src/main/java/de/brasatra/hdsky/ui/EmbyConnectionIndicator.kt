/*
 * Reports healthy only when logged in, error-free and the active route isn't marked offline.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.model.EmbyUiState

fun embyConnectionHealthy(state: EmbyUiState): Boolean {
    return state.loggedIn && state.error == null && state.routeHealth[state.activeRouteId]?.status != EmbyRouteTestStatus.OFFLINE
}
