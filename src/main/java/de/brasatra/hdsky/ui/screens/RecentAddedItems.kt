package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.buildEmbyRecentItems

// Builds the recently added items from all library sections, using the current library filter.
internal fun embyRecentAddedItems(
	state: EmbyUiState,
): List<EmbyMediaItem> = buildEmbyRecentItems(state.librarySections, state.libraryFilter)
