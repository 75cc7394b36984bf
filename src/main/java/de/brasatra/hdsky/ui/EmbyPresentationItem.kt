package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.ClassifiedDetails
import de.brasatra.hdsky.model.EmbyMediaItem

/** Enriches the refreshed item with shared metadata, falling back to the refreshed item. */
private suspend fun presentationItem(
    controller: EmbyDetailsController, refreshed: ClassifiedDetails,
    ): EmbyMediaItem = controller.metadata?.enrich(refreshed.series) ?: refreshed.series
