/*
 * Fills gaps in resume history entries by looking items up through EmbyApi. It launches one
 * coroutine per entry, and a shared four-permit semaphore caps how many lookups run at once. Each
 * entry's item first passes through playbackEpisode before any field is checked.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun enrichEntry(
    permits: Semaphore,
    entry: EmbyHistoryEntry,
    api: EmbyApi,
    session: EmbySession
): EmbyHistoryEntry = permits.withPermit {
    val item = entry.item.playbackEpisode()
    // Because && binds tighter than ||, details are fetched when an episode lacks series or
    // numbering data, or when any item has no positive runtime; otherwise itemDetails stays null
    // and no request is made.
    val itemDetails = item.takeIf {
        it.type.equals("Episode", ignoreCase = true) &&
            (it.seriesName.isBlank() || it.seriesId.isBlank() || it.indexNumber <= 0 || it.parentIndexNumber <= 0) ||
            it.runtimeTicks <= 0
    }?.let { api.historyDetailsOrNull(session, it.id) }
    val seriesId = item.seriesId.ifBlank { itemDetails?.seriesId.orEmpty() }
    // A second lookup by series id supplies the name only when neither the item nor its details
    // have one, and ids starting with the classified-release: prefix are never looked up.
    val seriesName = item.seriesName.ifBlank { itemDetails?.seriesName.orEmpty() }.ifBlank {
        seriesId.takeIf { it.isNotBlank() && !it.startsWith("classified-release:") }
            ?.let { api.historyDetailsOrNull(session, it)?.name }
            .orEmpty()
    }
    val runtimeTicks = item.runtimeTicks.takeIf { it > 0 } ?: itemDetails?.runtimeTicks?.coerceAtLeast(0) ?: 0L
    val updatedItem = item.copy(
        runtimeTicks = runtimeTicks,
        imageTag = item.imageTag.ifBlank { itemDetails?.imageTag.orEmpty() },
        indexNumber = item.indexNumber.takeIf { it > 0 } ?: itemDetails?.indexNumber ?: 0,
        parentIndexNumber = item.parentIndexNumber.takeIf { it > 0 } ?: itemDetails?.parentIndexNumber ?: 0,
        seriesId = seriesId,
        seriesName = seriesName,
        posterUrl = api.imageUrl(session, item.id, item.imageTag.ifBlank { itemDetails?.imageTag.orEmpty() }),
        backdropUrl = item.backdropUrl.ifBlank { itemDetails?.backdropUrl.orEmpty() }
    )
    // A stored positive duration wins; otherwise ticks become milliseconds by dividing by 10,000,
    // so 36,000,000,000 ticks give 3,600,000 ms, and zero ticks give 0.
    entry.copy(
        item = updatedItem,
        durationMs = entry.durationMs.takeIf { it > 0 } ?: (runtimeTicks / 10_000)
    )
}

/** Completes the resume entries with series and runtime details, at most four lookups at once. */
suspend fun EmbyApi.enrichHistory(session: EmbySession, entries: List<EmbyHistoryEntry>): List<EmbyHistoryEntry> =
    coroutineScope {
        val permits = Semaphore(4)
        // awaitAll returns results in the same order as the input entries.
        entries.map { entry -> async { enrichEntry(permits, entry, this@enrichHistory, session) } }.awaitAll()
    }
