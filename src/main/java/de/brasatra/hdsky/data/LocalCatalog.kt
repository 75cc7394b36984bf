/*
 * Loads a catalog from disk alone, never the network. An episode is looked up by its series id and
 * any other item by its own id. Returns null when nothing is stored for that id.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

internal suspend fun EmbyCatalogRepository.localCatalog(
    item: EmbyMediaItem,
    session: EmbySession,
): EmbyCatalog? {
    val scopeId = if (item.type.equals("Episode", true)) item.seriesId else item.id
    val stored = disk.catalogFor(session, scopeId) ?: return null
    return api.parseCatalog(stored, session)
}
