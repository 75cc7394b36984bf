/*
 * Finds the catalog for an item in three steps: a per-session in-memory list of up to twelve
 * parsed catalogs, then stored disk data, then a portal request. Catalogs found on disk or fetched
 * are put at the front of the list, and fetched data is also saved to disk.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

internal suspend fun EmbyCatalogRepository.lookupCatalog(item: EmbyMediaItem, session: EmbySession): EmbyCatalog? {
    val scopeId = if (item.type.equals("Episode", ignoreCase = true)) item.seriesId else item.id
    // When another session calls, the list is cleared, so it never returns another session's
    // catalogs.
    if (snapshotOwner != session) { snapshots = emptyList(); snapshotOwner = session }
    // Look in memory first, then on disk, then ask the portal.
    snapshots.firstOrNull { catalog -> catalog.items.any { it.id == scopeId } }?.let { return it }
    disk.catalogFor(session, scopeId)?.let { stored ->
        val catalog = api.parseCatalog(stored, session)
        if (snapshotOwner == session) snapshots = (listOf(catalog) + snapshots).take(12)
        return catalog
    }
    val raw = portal.post("/api/portal/emby/catalog", credentials(session).put("itemId", scopeId))
    val catalog = api.parseCatalog(raw, session)
    // An empty portal result is neither saved nor cached.
    if (catalog.items.isEmpty()) return null
    disk.saveFetchedCatalog(session, raw)
    if (snapshotOwner == session) snapshots = (listOf(catalog) + snapshots).take(12)
    return catalog
}
