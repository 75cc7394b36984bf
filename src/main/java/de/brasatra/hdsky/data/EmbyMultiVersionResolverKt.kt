/*
 * Finds the other versions of an Emby media item and then loads their details and seasons.
 * resolveMediaVersions gathers candidates from the UI state, a title search and per-library
 * lookups. It keeps only those that sameMediaWork matches against one anchor item, removes
 * duplicates by id and fills in versionLibraryName. loadVersionDetails and loadVersionSeasons take
 * that list and fetch more data, with each fetch stage running at most four requests at once.
 * Lookups go through versionAttempt, so a failed call counts as no result instead of aborting the
 * whole resolution.
 */
@file:JvmName("EmbyMultiVersionResolverKt")

package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun EmbyApi.resolveMediaVersions(
    session: EmbySession,
    item: EmbyMediaItem,
    state: EmbyUiState,
): List<EmbyMediaItem> {
    // Directory-backed works and classified releases return early; the classified branch only
    // searches episodes already loaded into playbackSeasons.
    if (item.directoryWorkID.isNotBlank()) return directoryVersionCandidates(item, state)
    if (item.seriesId.startsWith("classified-release:")) {
        return matchingVersionEpisodes(item, state.playbackSeasons)
    }
    val isSeries = item.type.equals("Episode", true) || item.type.equals("Series", true)
    // An episode is matched against the versions of the series it belongs to.
    val originalSeries = if (isSeries && item.type.equals("Episode", true) && item.seriesId.isNotBlank()) {
        versionAttempt { itemDetails(session, item.seriesId) }?.let { listOf(it) }.orEmpty()
    } else {
        emptyList()
    }
    // All candidates are compared with the anchor, so an episode whose series was fetched collects
    // series-level versions, not sibling episodes.
    val anchor = originalSeries.firstOrNull() ?: item
    val groupKey = mediaGroupKey(anchor)
    val title = if (isSeries) mediaSeriesTitle(anchor) else anchor.name

    // Candidates already held in state need no network call; for series, only entries that are
    // series works survive the filter.
    val statePlusLinkedReleases = (
        rawMediaVersions(item).filterNot { it.type.equals("Episode", true) } +
            libraryTaggedItems(state) +
            state.detailVersions.flatMap(::rawMediaVersions) +
            state.favoriteItems.flatMap(::rawMediaVersions)
        )
        .filter { it.sameMediaWork(anchor) && (!isSeries || it.isSeriesWork()) }
    val searched = versionAttempt { search(session, title) }
        .orEmpty()
        .filter { it.sameMediaWork(anchor) && (!isSeries || it.isSeriesWork()) }

    // The server is asked for libraries only when state holds none; synthetic hdsky ids and watch
    // playlists are never searched.
    val libraries = (state.libraries + state.librarySections.map { it.library })
        .distinctBy { it.id }
        .ifEmpty { versionAttempt { libraries(session) }.orEmpty() }
        .filter { it.id != "hdsky:recent-added" && it.id != "hdsky:classified-series" && !isWatchPlaylist(it) }
    val libraryMatches = coroutineScope {
        // At most four library lookups run at once, and each match is tagged with the name of the
        // library it came from.
        val libraryLookupSlots = Semaphore(4)
        libraries.map { library ->
            async {
                libraryLookupSlots.withPermit {
                    versionAttempt { versionItemsInLibrary(session, library.id, title, isSeries) }
                        .orEmpty()
                        .filter { it.sameMediaWork(anchor) && (!isSeries || it.isSeriesWork()) }
                        .map { it.copy(versionLibraryName = library.name) }
                }
            }
        }.awaitAll().flatten()
    }

    // distinctBy keeps the first occurrence, so state entries win over library matches, search
    // hits and the fetched series; a state copy with a blank library name is then filled from the
    // tagged lists below.
    val deduplicated = (statePlusLinkedReleases + libraryMatches + searched + originalSeries)
        .distinctBy { it.id }
    // When nothing matches, a series gives an empty list while any other item falls back to its
    // own raw versions.
    return deduplicated.map { candidate ->
        val tagged = (libraryMatches + libraryTaggedItems(state)).firstOrNull { it.id == candidate.id }
        val libraryName = candidate.versionLibraryName.ifBlank {
            tagged?.versionLibraryName.orEmpty()
        }
        candidate.copy(versionLibraryName = libraryName)
    }.ifEmpty { if (isSeries) emptyList() else rawMediaVersions(item) }
}

suspend fun EmbyApi.loadVersionDetails(
    session: EmbySession,
    versions: List<EmbyMediaItem>,
): List<EmbyMediaItem> = coroutineScope {
    val detailSlots = Semaphore(4)
    versions.map { version ->
        async {
            detailSlots.withPermit {
                // Classified episodes are not fetched again, and the library name from the input
                // is always put back on the result.
                val detailed = if (classifiedEpisode(version) != null) {
                    version
                } else {
                    versionAttempt { itemDetails(session, version.id) } ?: version
                }
                detailed.copy(versionLibraryName = version.versionLibraryName)
            }
        }
    }.awaitAll()
}

suspend fun EmbyApi.loadVersionSeasons(
    session: EmbySession,
    versions: List<EmbyMediaItem>,
): List<EmbySeason> = coroutineScope {
    val seasonSlots = Semaphore(4)
    // Seasons are fetched only for non-classified series; classified ones are handled separately
    // below.
    val library = versions.filter { it.type.equals("Series", true) && classifiedEpisode(it) == null }
        .map { version ->
            async {
                seasonSlots.withPermit {
                    versionAttempt { seriesDetails(session, version.id) }.orEmpty().map { season ->
                        val normalized = normalizedSeason(season)
                        // The season label comes from the first episode that has media streams,
                        // else the first episode, else the series version itself.
                        val label = normalized.episodes.firstOrNull { episode ->
                            episode.mediaStreams.isNotEmpty()
                        } ?: normalized.episodes.firstOrNull() ?: version
                        // An episode whose parentIndexNumber is not positive takes the season's
                        // index; for example, 0 inside season 2 becomes 2.
                        normalized.copy(
                            name = mediaVersionLabel(label.copy(versionLibraryName = version.versionLibraryName)),
                            seriesId = version.id,
                            episodes = normalized.episodes.map { episode ->
                                episode.copy(
                                    parentIndexNumber = episode.parentIndexNumber.takeIf { it > 0 }
                                        ?: normalized.indexNumber,
                                    seriesId = episode.seriesId.ifBlank { version.id },
                                    seriesName = episode.seriesName.ifBlank { version.name },
                                    versionLibraryName = version.versionLibraryName,
                                )
                            },
                        )
                    }
                }
            }
        }.awaitAll().flatten().distinctBy { it.id }
    // Only the first classified version supplies seasons; library seasons come first, so they win
    // on duplicate ids before sorting by indexNumber.
    val classified = versions.firstOrNull { classifiedEpisode(it) != null }
        ?.let { classifiedDetails(it, versions) }
        ?.seasons
        .orEmpty()
    (library + classified).distinctBy { it.id }.sortedBy { it.indexNumber }
}

fun matchingVersionEpisodes(
    item: EmbyMediaItem,
    seasons: List<EmbySeason>,
): List<EmbyMediaItem> {
    // Without positive season and episode numbers there is nothing to match, so the item is
    // returned alone.
    if (item.parentIndexNumber <= 0 || item.indexNumber <= 0) return listOf(item)
    val matches = seasons
        .flatMap { it.episodes }
        .filter {
            it.parentIndexNumber == item.parentIndexNumber &&
                it.indexNumber == item.indexNumber &&
                mediaGroupKey(it) == mediaGroupKey(item)
        }
    // The selected entry goes first, keeping the caller's explicitVersionSelection; for matches
    // [A, B] and an item with id B the result is [B', A].
    val selected = matches.firstOrNull { it.id == item.id }
        ?.copy(explicitVersionSelection = item.explicitVersionSelection)
        ?: item
    return (listOf(selected) + matches).distinctBy { it.id }
}

// Failed lookups count as no result; cancellation still propagates.
suspend fun <T> versionAttempt(block: suspend () -> T): T? = try {
    block()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // Any other Exception becomes null; Errors are not caught.
    null
}
