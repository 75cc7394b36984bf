/*
 * Builds a lazy-list key for a poster row from its first item's id.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal object EmbyHomeScreenRowKey : (List<EmbyMediaItem>) -> Any {
    override operator fun invoke(row: List<EmbyMediaItem>): Any {
        val item: EmbyMediaItem? = row.firstOrNull()
        // An empty row yields the bare "poster-row-" prefix.
        return "poster-row-${item?.id ?: ""}"
    }
}
