/*
 * Hands out the view model's session, read fresh per call, possibly null.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class BrowseSessionProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbySession? {
    override fun invoke() =
        viewModel.session
}
