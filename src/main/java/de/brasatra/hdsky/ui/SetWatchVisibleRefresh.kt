/*
 * Refreshes the details controller's directory for the session passed in.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class SetWatchVisibleRefresh(
    private val details: EmbyDetailsController
) : (EmbySession) -> Unit {
    override fun invoke(active: EmbySession) = details.refreshDirectory(active)
}
