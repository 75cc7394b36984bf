/*
 * Wraps library loading for a fixed session as a no-argument suspend action, calling the view
 * model's loadLibraries each time.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class RefreshMediaRoomLibraryLoad(
    private val model: EmbyViewModel,
    private val session: EmbySession
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        model.loadLibraries(session)
    }
}
