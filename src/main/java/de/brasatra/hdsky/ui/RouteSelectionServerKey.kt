/*
 * Takes the server key from the repository's verified scope for a session, giving null when no
 * verified scope is returned.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class RouteSelectionServerKey(private val model: EmbyViewModel) : (EmbySession) -> String? {
    override fun invoke(active: EmbySession): String? =
        model.hybrid.repository.verifiedScope(active)?.serverKey
}
