/*
 * Links Emby items to directory works identified by directoryWorkID. bindDirectoryItem copies
 * directory fields onto an item that lacks them by matching it against the public listing.
 * directoryVersionCandidates gathers the non-episode versions that share a bound work ID from the
 * item and the current detail state. Both functions pass items through rawMediaVersions before
 * comparing them.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

/**
 * Throws IllegalArgumentException for an unbound item. State versions come before the item's own,
 * so when ids repeat, distinctBy keeps the state's copy. If nothing matches, the only candidate is
 * the item itself with its versions cleared.
 */
fun directoryVersionCandidates(item: EmbyMediaItem, state: EmbyUiState): List<EmbyMediaItem> {
    require(item.directoryWorkID.isNotBlank())
    val knownVersions = state.detailVersions.flatMap(::rawMediaVersions)
    return (knownVersions + rawMediaVersions(item))
        .filter { it.directoryWorkID == item.directoryWorkID && !it.type.equals("Episode", true) }
        .distinctBy { it.id }
        .ifEmpty { listOf(item.copy(versions = emptyList())) }
}

fun bindDirectoryItem(item: EmbyMediaItem, publicItems: List<EmbyMediaItem>): EmbyMediaItem {
    // Items that are already bound come back unchanged. So does any item with no match, or whose
    // match has no work ID.
    if (item.directoryWorkID.isNotBlank()) return item
    val publicVersions = publicItems.flatMap(::rawMediaVersions)
    // Episodes fall back to their series entry when they have no listing of their own.
    val match = publicVersions.firstOrNull { it.id == item.id }
        ?: publicVersions.firstOrNull { item.type.equals("Episode", true) && it.id == item.seriesId }
        ?: return item
    if (match.directoryWorkID.isBlank()) return item
    // An episode keeps its own id and personal state and takes only the match's directory fields.
    // Its type becomes Movie when the match's directoryKind is "movie".
    if (item.type.equals("Episode", true)) {
        return item.copy(
            type = if (match.directoryKind == "movie") "Movie" else item.type,
            directoryWorkID = match.directoryWorkID,
            directoryKind = match.directoryKind,
            catalogWorkKey = match.catalogWorkKey,
            directoryContentVersion = match.directoryContentVersion,
            directoryReadModelVersion = match.directoryReadModelVersion,
            directoryCanonicalWorkID = match.directoryCanonicalWorkID,
            directoryClassificationLocked = match.directoryClassificationLocked,
            directoryDisplayLibraryID = match.directoryDisplayLibraryID,
            catalogSeasonNumbers = match.catalogSeasonNumbers
        )
    }
    val ordinaryVersions = publicVersions
        .filter { it.directoryWorkID == match.directoryWorkID }
        .distinctBy { it.id }
    // For other items, the public entry is the base and the item's personal state overrides it.
    // Runtime, streams and sources come from the item unless it has none. versions is filled only
    // when at least two distinct versions share the work ID, so a single version gives an empty
    // list.
    return match.copy(
        isFavorite = item.isFavorite,
        isPlayed = item.isPlayed,
        personalStateKnown = item.personalStateKnown,
        runtimeTicks = item.runtimeTicks.takeIf { it > 0 } ?: match.runtimeTicks,
        explicitVersionSelection = item.explicitVersionSelection,
        versions = ordinaryVersions.takeIf { it.size > 1 }.orEmpty(),
        mediaStreams = item.mediaStreams.ifEmpty { match.mediaStreams },
        catalogSources = item.catalogSources.ifEmpty { match.catalogSources }
    )
}
