/*
 * Passes the given session to the details controller's captureCurrent, as a callback.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class WatchRefreshCapture(
    private val details: EmbyDetailsController
) : (EmbySession) -> Unit {
    override fun invoke(capturedSession: EmbySession) = details.captureCurrent(capturedSession)
}
