/*
 * Returns rawDetails enriched by controller.metadata, or unchanged when no metadata source is set.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

internal class SeriesDetailedItemLoader(
    private val controller: EmbyDetailsController,
    private val rawDetails: EmbyMediaItem
) {
    suspend fun run(): EmbyMediaItem = controller.metadata?.enrich(rawDetails) ?: rawDetails
}
