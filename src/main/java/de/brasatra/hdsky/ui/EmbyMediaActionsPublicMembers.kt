package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Resolves an item's public members through the hybrid repository.
 */
internal class EmbyMediaActionsPublicMembers(
    private val viewModel: EmbyViewModel,
) : (EmbyMediaItem) -> List<EmbyMediaItem> {
    /**
     * The repository is looked up through hybrid on every call instead of being kept.
     */
    override fun invoke(item: EmbyMediaItem) = viewModel.hybrid.repository.publicMembers(item)
}
