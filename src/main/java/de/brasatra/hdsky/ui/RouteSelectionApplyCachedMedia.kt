/*
 * Lets callers apply the view model's cached media for a session as a suspend function.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class RouteSelectionApplyCachedMedia(
    private val model: EmbyViewModel
) : suspend (EmbySession) -> Unit {
    override suspend operator fun invoke(active: EmbySession) = model.applyCachedMedia(active)
}
