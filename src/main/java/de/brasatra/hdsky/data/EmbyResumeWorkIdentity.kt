/*
 * Resolves a resume-list item to the work it belongs to: non-episodes pass through unchanged, and
 * episodes become their series, taken from the catalog (searched across each entry's raw media
 * versions) when found, otherwise built from the episode's own series fields.
 * resumeIdentityResolver builds that series lookup once by id, so repeated calls avoid rescanning
 * the catalog.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

internal fun resumeWorkIdentity(item: EmbyMediaItem, catalog: List<EmbyMediaItem> = emptyList()): EmbyMediaItem {
    if (!item.type.equals("Episode", ignoreCase = true)) return item
    catalog
        .asSequence()
        .flatMap { rawMediaVersions(it).asSequence() }
        .firstOrNull { candidate ->
            candidate.id == item.seriesId && candidate.type.equals("Series", ignoreCase = true)
        }?.let { return it }
    // Without a series name, the id falls back to the episode's own id.
    if (item.seriesName.isBlank()) {
        return EmbyMediaItem(item.seriesId.ifBlank { item.id }, "", "Series")
    }
    return EmbyMediaItem(
        id = item.seriesId.ifBlank { "resume-work:${mediaGroupKey(item)}" },
        name = item.seriesName,
        type = "Series",
        year = item.year,
    )
}

internal fun resumeIdentityResolver(catalog: List<EmbyMediaItem>): (EmbyMediaItem) -> EmbyMediaItem {
    val seriesById = catalog
        .asSequence()
        .flatMap { rawMediaVersions(it).asSequence() }
        .filter { it.type.equals("Series", ignoreCase = true) }
        .associateBy { it.id }
    return { item ->
        if (item.type.equals("Episode", ignoreCase = true)) {
            // The catalog was already searched through the map, so the fallback runs without one
            // and only builds a series from the episode.
            seriesById[item.seriesId] ?: resumeWorkIdentity(item)
        } else {
            item
        }
    }
}
