/*
 * Cancels watch refresh, searches and hybrid work and clears details, then makes the given session
 * current.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class RouteSelectionSessionSwitch(
    private val model: EmbyViewModel
) : (EmbySession) -> Unit {
    override fun invoke(active: EmbySession) {
        model.watchRefresh.cancel()
        model.searches.cancel()
        model.detailsController.clear()
        model.hybrid.cancel()
        // Assigned last, after work tied to the old session has stopped.
        model.session = active
    }
}
