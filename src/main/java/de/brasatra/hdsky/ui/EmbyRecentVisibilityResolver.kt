/*
 * Maps a media item through the view model's resume identities, checked against the UI state
 * current at each call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

internal class EmbyRecentVisibilityResolver(
    private val viewModel: EmbyViewModel,
) : (EmbyMediaItem) -> EmbyMediaItem {
    override fun invoke(item: EmbyMediaItem): EmbyMediaItem = viewModel.resumeIdentities.resolve(
        item = item,
        state = viewModel._state.value,
    )
}
