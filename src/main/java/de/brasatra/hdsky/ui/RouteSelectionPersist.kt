/*
 * Hands the given session to the view model's persistSession as a callback.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class RouteSelectionPersist(private val model: EmbyViewModel) : (EmbySession) -> Unit {
    override fun invoke(active: EmbySession) = model.persistSession(active)
}
