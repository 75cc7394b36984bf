/*
 * Returns the view model's session as read at call time, possibly null.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class SearchesSessionProvider(
    private val model: EmbyViewModel
) : () -> EmbySession? {
    override fun invoke(): EmbySession? = model.session
}
