/*
 * Hands a refresh for one session to viewModel.hybrid.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class EmbyViewModelWatchRefresh(private val viewModel: EmbyViewModel) {
    /**
     * The arguments reach hybrid.refresh in a different order: preservePinned comes before
     * forceRefresh.
     */
    suspend operator fun invoke(
        session: EmbySession,
        forceRefresh: Boolean,
        preservePinned: Boolean
    ) =
        viewModel.hybrid.refresh(
            session, preservePinned, forceRefresh
        )
}
