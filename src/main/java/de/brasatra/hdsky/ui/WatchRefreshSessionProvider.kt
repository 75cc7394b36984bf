package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

/**
 * Returns the view model's session as read at call time, possibly null.
 */
internal class WatchRefreshSessionProvider(
    private val model: EmbyViewModel
) : () -> EmbySession? {
    override fun invoke(): EmbySession? = model.session
}
