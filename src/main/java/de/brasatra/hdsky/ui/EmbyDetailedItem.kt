package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

/** Enriches the raw details with shared metadata, falling back to the raw details. */
private suspend fun detailedItem(
    controller: EmbyDetailsController, rawDetails: EmbyMediaItem,
    ): EmbyMediaItem = controller.metadata?.enrich(rawDetails) ?: rawDetails
