package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.ClassifiedDetails
import de.brasatra.hdsky.data.classifiedDetails
import de.brasatra.hdsky.data.libraryTaggedItems
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

/** Builds classified details from the library-tagged items of the initial state. */
internal fun cachedClassifiedDetails(
    item: EmbyMediaItem,
    initial: EmbyUiState,
): ClassifiedDetails? = classifiedDetails(item, libraryTaggedItems(initial))
