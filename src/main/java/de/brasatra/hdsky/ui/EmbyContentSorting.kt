/*
 * Turns lists of Emby media items into what the UI shows: home sections, library sections, a
 * recent-items list, recent history and favorites. Most paths share one pipeline: drop movie or
 * video items with no catalog key that classifiedEpisode recognises as episodes, merge versions
 * with groupMediaVersions, apply the flags of filterEmbyItems, then order with sortEmbyItems.
 * buildEmbyLibrarySections fills two virtual libraries, identified by fixed ids, from the other
 * libraries' items, then removes from the classified-series section any work already visible in a
 * regular library. The favorite helpers match items by a normalised identity key and prefer items
 * whose path has a segment marking them pure.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.data.classifiedEpisode
import de.brasatra.hdsky.data.classifiedLibraryItems
import de.brasatra.hdsky.data.groupMediaVersions
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.data.sameMediaWork
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode

/**
 * Caps the recent home section, the output of buildEmbyRecentItems and the aggregated history, so
 * each of these holds at most 20 entries.
 */
private const val MAX_RECENT_ITEMS = 20

/**
 * Builds the home sections: the most recently updated items and all media.
 * Movies or videos without a catalog key that classify as episodes are left out.
 */
internal fun buildEmbyHomeSections(
    items: List<EmbyMediaItem>,
    sortMode: EmbySortMode,
    filter: EmbyLibraryFilter = EmbyLibraryFilter()
): List<EmbyHomeSection> {
    // Only items with a blank catalog key are dropped; a movie whose catalog key is set stays even
    // if it classifies as an episode. The type is lowercased, so "Movie" and "VIDEO" also match.
    val visibleItems = items
        .filterNot { it.catalogWorkKey.isBlank() && it.type.lowercase() in setOf("movie", "video") && classifiedEpisode(it) != null }
    // Grouping runs before filtering, so the flags are tested on the items groupMediaVersions
    // returns, not on each raw version.
    val groupedItems = filterEmbyItems(groupMediaVersions(visibleItems), filter)
    val allItems = sortEmbyItems(groupedItems, sortMode)
    // sortedWith returns a new list, so the same grouped list yields both orders and allItems
    // keeps the caller's sort mode.
    val recentItems = sortEmbyItems(groupedItems, EmbySortMode.RECENT)
    return buildList {
        // Empty sections are omitted, so an empty or fully filtered input yields an empty list.
        if (recentItems.isNotEmpty()) add(
            EmbyHomeSection(
                title = "最近更新",
                items = recentItems.take(MAX_RECENT_ITEMS),
                landscape = true
            )
        )
        if (allItems.isNotEmpty()) add(
            EmbyHomeSection(
                title = "全部媒体",
                items = allItems,
                grid = true
            )
        )
    }
}

/**
 * Applies the local library filters to Emby items.
 */
internal fun filterEmbyItems(
    items: List<EmbyMediaItem>,
    filter: EmbyLibraryFilter
): List<EmbyMediaItem> = items.filter { item ->
    !(filter.favoritesOnly && !item.isFavorite) &&
        !(filter.unwatchedOnly && item.isPlayed) &&
        !(filter.hdrOnly && !item.hasHdr) &&
        !(filter.ultraHdOnly && !item.has4k)
}

/**
 * Builds the library sections, including the virtual classified-series and
 * recent-added sections. Classified items already shown in a regular library
 * are removed from the classified-series section.
 */
internal fun buildEmbyLibrarySections(
    libraries: List<EmbyLibrary>,
    itemsByLibraryId: Map<String, List<EmbyMediaItem>>
): List<EmbyLibrarySection> {
    // Every library keeps its position in the output; only the two virtual ids get computed items,
    // and the rest take their list from the map, or an empty list when the map has no entry.
    val sections = libraries.map { library ->
        EmbyLibrarySection(
            library = library,
            items = when (library.id) {
                "hdsky:classified-series" -> {
                    // Checks every list in the map, so a single item with a catalog key anywhere
                    // switches the whole classified section to the catalog-based branch.
                    val hasCatalogKeys = itemsByLibraryId
                        .values
                        .any { items -> items.any { it.catalogWorkKey.isNotBlank() } }
                    if (hasCatalogKeys) {
                        // Takes every Series-typed item from all lists in the map, whatever
                        // library they come from, and merges their versions.
                        groupMediaVersions(
                            itemsByLibraryId
                                .values
                                .flatten()
                                .filter { it.type.equals("Series", ignoreCase = true) }
                        )
                    } else {
                        // Uses only map entries whose key matches a library passed in, and stamps
                        // each item with that library's name before classification.
                        classifiedLibraryItems(
                            itemsByLibraryId
                                .filterKeys { key -> libraries.any { it.id == key } }
                                .flatMap { (id, items) ->
                                    items.map { item ->
                                        item.copy(versionLibraryName = libraries.firstOrNull { it.id == id }?.name.orEmpty())
                                    }
                                }
                        )
                    }
                }
                "hdsky:recent-added" -> buildEmbyRecentItems(
                    sections = itemsByLibraryId
                        .filterKeys { it != library.id }
                        .map { (id, items) ->
                            EmbyLibrarySection(
                                library = libraries.firstOrNull { it.id == id } ?: EmbyLibrary(id, ""),
                                items = items
                            )
                        }
                )
                else -> itemsByLibraryId[library.id].orEmpty()
            }
        )
    }
    // Regular libraries go through the same display pipeline with no filter, then are expanded
    // back to raw versions, so the duplicate checks below compare every version rather than only
    // the grouped items.
    val browsableItems = sections
        .filterNot { it.library.id == "hdsky:classified-series" || it.library.id == "hdsky:recent-added" }
        .flatMap { section ->
            displayEmbyLibraryItems(section, EmbySortMode.RECENT, EmbyLibraryFilter())
        }
        .flatMap { it.rawMediaVersions() }
    // Blank keys are left out, so an item without a catalog key can never match here by an empty
    // key.
    val browsableCatalogKeys = browsableItems
        .map { it.catalogWorkKey }
        .filter { it.isNotBlank() }
        .toSet()
    // Kept apart because a classified item that has a catalog key is compared by work only against
    // browsable items that have no key.
    val browsableWithoutCatalogKey = browsableItems.filter { it.catalogWorkKey.isBlank() }
    return sections.map { section ->
        if (section.library.id != "hdsky:classified-series") {
            section
        } else {
            // Example: a classified item with key "k1" is dropped if any browsable version has
            // "k1"; one with key "k2" that no browsable item has is checked with sameMediaWork
            // only against keyless browsable items; a keyless one is checked against all of them.
            val classifiedItems = section.items.filter { classifiedItem ->
                val hasCatalogDuplicate = classifiedItem.catalogWorkKey.isNotBlank() &&
                    classifiedItem.catalogWorkKey in browsableCatalogKeys
                if (hasCatalogDuplicate) return@filter false
                val candidates = if (classifiedItem.catalogWorkKey.isBlank()) browsableItems else browsableWithoutCatalogKey
                candidates.none { classifiedItem.sameMediaWork(it) }
            }
            // The copy keeps the section's library, so the virtual section stays in the list even
            // when every item is removed.
            section.copy(items = classifiedItems)
        }
    }
}

/**
 * Deduplicates, filters and sorts the items of one library section for display.
 */
internal fun displayEmbyLibraryItems(
    section: EmbyLibrarySection,
    sortMode: EmbySortMode,
    filter: EmbyLibraryFilter
): List<EmbyMediaItem> = sortEmbyItems(
    filterEmbyItems(
        groupMediaVersions(
            section.items.filterNot {
                // Same exclusion rule as the home sections, so a library view and the home screen
                // hide the same items.
                it.catalogWorkKey.isBlank() &&
                    it.type.lowercase() in setOf("movie", "video") &&
                    classifiedEpisode(it) != null
            }
        ),
        filter
    ),
    sortMode
)

/**
 * Merges the items of all sections, tagged with their library name, into one
 * newest-first list deduplicated by id.
 */
internal fun buildEmbyRecentItems(
    sections: List<EmbyLibrarySection>,
    filter: EmbyLibraryFilter = EmbyLibraryFilter()
): List<EmbyMediaItem> {
    // Items coming from the recent-added library keep their existing versionLibraryName; all
    // others are tagged with their section's library name.
    val taggedItems = sections.flatMap { section ->
        section.items.map { item ->
            if (section.library.id == "hdsky:recent-added") item else item.copy(versionLibraryName = section.library.name)
        }
    }
    // Blank ids are dropped, and distinctBy keeps the first item for each id, in section order,
    // before sorting.
    val uniqueItems = filterEmbyItems(groupMediaVersions(taggedItems), filter)
        .filter { it.id.isNotBlank() }
        .distinctBy { it.id }
    // Sorting happens before the cut, so the 20 returned are the newest by the RECENT order.
    return sortEmbyItems(uniqueItems, EmbySortMode.RECENT)
        .take(MAX_RECENT_ITEMS)
}

/**
 * Aggregates the playback history into resume entries, limited to the most recent ones.
 */
internal fun deduplicateRecentHistory(
    history: List<EmbyHistoryEntry>
): List<EmbyHistoryEntry> = aggregateResumeEntries(history, true)
    .take(MAX_RECENT_ITEMS)

/**
 * Sorts Emby items by the requested mode.
 */
internal fun sortEmbyItems(items: List<EmbyMediaItem>, sortMode: EmbySortMode): List<EmbyMediaItem> = when (sortMode) {
    // dateCreated, or premiereDate when it is blank, is compared as a string, newest first; ties
    // fall to the higher year, then to the lowercased sortName, or name when sortName is blank.
    EmbySortMode.RECENT -> items.sortedWith(
        compareByDescending<EmbyMediaItem> { it.dateCreated.ifBlank { it.premiereDate } }
            .thenByDescending { it.year }
            .thenBy { it.sortName.ifBlank { it.name }.lowercase() }
    )
    // Ascending and case-insensitive, so "alpha" sorts before "Beta".
    EmbySortMode.NAME -> items.sortedWith(compareBy { it.sortName.ifBlank { it.name }.lowercase() })
    // Highest year first; items with equal years are ordered by lowercased name as in NAME mode.
    EmbySortMode.YEAR -> items.sortedWith(
        compareByDescending<EmbyMediaItem> { it.year }
            .thenBy { it.sortName.ifBlank { it.name }.lowercase() }
    )
}

/**
 * Groups duplicate favorite items into their media versions.
 */
internal fun deduplicateFavoriteItems(items: List<EmbyMediaItem>): List<EmbyMediaItem> =
    groupMediaVersions(items)

/**
 * Resolves an item that is not on a pure path to a matching candidate that is,
 * falling back to the item itself.
 */
internal fun preferredPureMediaItem(
    item: EmbyMediaItem,
    candidates: List<EmbyMediaItem>
): EmbyMediaItem {
    // An item already on a pure path is returned without scanning the candidates.
    if (item.favoriteSourceRank() == 0) return item
    // The first matching candidate in list order wins when several pure ones share the identity
    // key.
    return candidates.firstOrNull { candidate ->
        candidate.favoriteSourceRank() == 0 &&
            favoriteIdentityKey(candidate) == favoriteIdentityKey(item)
    } ?: item
}

/**
 * Example: an Episode with seriesName " Show ", indexNumber 3, name "Pilot" and year 2020 gives
 * "episode|show/3/pilot|2020"; a Movie "Title" from 2019 gives "movie|title|2019".
 */
private fun favoriteIdentityKey(item: EmbyMediaItem): String {
    val normalized: (String) -> String = { value -> value.trim().lowercase() }
    val titleKey = if (item.type.equals("Episode", ignoreCase = true)) {
        listOf(normalized(item.seriesName), item.indexNumber.toString(), normalized(item.name))
            .joinToString("/")
    } else {
        normalized(item.name)
    }
    return listOf(item.type.trim().lowercase(), titleKey, item.year.toString()).joinToString("|")
}

private fun shouldPreferFavorite(
    candidate: EmbyMediaItem,
    current: EmbyMediaItem
): Boolean {
    val candidateRank = candidate.favoriteSourceRank()
    val currentRank = current.favoriteSourceRank()
    if (candidateRank != currentRank) return candidateRank < currentRank
    val metadataComparison = candidate.favoriteMetadataScore()
        .compareTo(current.favoriteMetadataScore())
    if (metadataComparison != 0) return metadataComparison > 0
    return candidate.dateCreated.compareTo(current.dateCreated) > 0
}

// 0 when a path segment marks the item as a pure version, 1 otherwise.
private fun EmbyMediaItem.favoriteSourceRank(): Int = if (path
        .split('/', '\\')
        .any { part ->
            part.equals("pure", ignoreCase = true) ||
                part.startsWith("pure-", ignoreCase = true) ||
                part.startsWith("纯净")
        }
) {
    // Paths are split on both slash kinds, so "/media/Pure-1080p/x.mkv" and "D:\纯净版\x.mkv" both
    // rank 0, while "/media/impure/x.mkv" ranks 1 because no whole segment starts with the prefix.
    0
} else {
    1
}

private fun EmbyMediaItem.favoriteMetadataScore(): Int = listOf(
    imageTag.isNotBlank(),
    backdropUrl.isNotBlank(),
    overview.isNotBlank(),
    cast.isNotEmpty()
).count { it }
