package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbyUiState

/** Replaces the item (and any nested stacked versions) with [updated] by id, leaving the rest untouched. */
private fun EmbyMediaItem.replaceItem(updated: EmbyMediaItem): EmbyMediaItem =
    if (id == updated.id) {
        // A match swaps in the whole updated item, including its own versions, so nothing below it
        // is searched.
        updated
    } else {
        // Only versions are searched recursively, and every non-matching item is rebuilt even when
        // nothing inside it changed.
        copy(versions = versions.map { it.replaceItem(updated) })
    }

/**
 * Swaps [updated] into every place it appears in the state: the recently-watched history, the
 * detail item and its stacked versions, seasons, favorites, the home rows and library sections.
 * Also keeps the favorites list in sync: a now-favorite item is inserted, an un-favorited one dropped.
 */
fun EmbyUiState.replaceMediaItem(updated: EmbyMediaItem): EmbyUiState {
    // Stale copies inside favorites are refreshed first, so the add or remove below works on
    // current data.
    var favorites = favoriteItems.map { it.replaceItem(updated) }
    // The updated item goes first, ahead of any refreshed copy of it already in the list.
    favorites = if (updated.isFavorite) {
        (listOf(updated) + favorites).deduplicateFavoriteItems()
    } else {
        // Removal by id only drops top-level entries. A matching nested version stays, already
        // refreshed above.
        favorites
            .filterNot { it.id == updated.id }
            .deduplicateFavoriteItems()
    }
    return copy(
        recentItems = recentItems.map { entry ->
            if (entry.item.id == updated.id) entry.copy(item = updated) else entry
        },
        favoriteItems = favorites,
        detailItem = detailItem?.replaceItem(updated),
        detailVersions = detailVersions.map { it.replaceItem(updated) },
        detailSeasons = detailSeasons.map { season ->
            season.copy(episodes = season.episodes.map { it.replaceItem(updated) })
        },
        playbackSeasons = playbackSeasons.map { season ->
            season.copy(episodes = season.episodes.map { it.replaceItem(updated) })
        },
        items = items.map { it.replaceItem(updated) },
        homeSections = homeSections.map { section ->
            section.copy(items = section.items.map { it.replaceItem(updated) })
        },
        librarySections = librarySections.map { section ->
            section.copy(items = section.items.map { it.replaceItem(updated) })
        },
    )
}
