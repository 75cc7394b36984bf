/*
 * Swaps a watch-history episode for the episode with the same season and episode number in a
 * series from a "pure" resource library, when one can be found. preferredResumeEntry wraps
 * preferredResumeEpisode. That function collects candidate series first from the library sections
 * already held in the UI state, then by searching libraries those sections do not cover. It then
 * loads each candidate's seasons and returns the first matching episode. Series names are compared
 * through normalizedResumeSeriesName, and any failure other than cancellation falls back to the
 * original item.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import kotlin.coroutines.cancellation.CancellationException

suspend fun EmbyApi.preferredResumeEntry(
    session: EmbySession,
    entry: EmbyHistoryEntry,
    state: EmbyUiState
): EmbyHistoryEntry {
    // Only the item is replaced; every other field of the history entry is kept as it was.
    val preferredItem = preferredResumeEpisode(session, entry.item, state)
    return entry.copy(item = preferredItem)
}

suspend fun EmbyApi.preferredResumeEpisode(
    session: EmbySession,
    item: EmbyMediaItem,
    state: EmbyUiState
): EmbyMediaItem {
    // Matching needs a series name and positive season and episode numbers, so items lacking them,
    // non-episodes and items already in a pure resource come back unchanged.
    if (!item.type.equals("Episode", ignoreCase = true) ||
        item.seriesName.isBlank() ||
        item.indexNumber <= 0 ||
        item.parentIndexNumber <= 0 ||
        isPureResumeResource(item)
    ) {
        return item
    }

    try {
        // The server is asked for libraries only when the state holds none.
        val libraries = state.libraries.ifEmpty { libraries(session) }
        val pureSeries = mutableListOf<EmbyMediaItem>()

        // Series already loaded in the UI sections are collected first, with no network calls.
        state.librarySections.forEach { section ->
            section.items.forEach { mediaItem ->
                if (matchesResumeSeries(item, mediaItem) &&
                    (section.library.name.contains("") ||
                        isPureResumeResource(mediaItem, section.library))
                ) {
                    pureSeries += mediaItem
                }
            }
        }

        val pureLibraries = libraries.filter { it.name.contains("") }
        // A library whose section already shows a matching series is not searched again.
        pureLibraries.forEach { library ->
            val shownFromState = state.librarySections.any { section ->
                section.library.id == library.id &&
                    section.items.any { matchesResumeSeries(item, it) }
            }
            if (!shownFromState) {
                try {
                    // A search by name can return other titles, so the results are filtered again
                    // with matchesResumeSeries.
                    pureSeries += resumeSeriesInLibrary(
                        session = session,
                        libraryId = library.id,
                        name = item.seriesName
                    ).filter { matchesResumeSeries(item, it) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that coroutine cancellation is not swallowed by
                    // the general catch below.
                    throw e
                } catch (e: Exception) {
                    // A library that fails to load is skipped.
                }
            }
        }

        // distinctBy removes a series found both in the state and by search; candidates are tried
        // in collection order, state first.
        for (series in pureSeries.distinctBy { it.id }) {
            val match = try {
                // Episodes may lack a series id, a series name or a season number, so these are
                // filled from the parent series and season. For example, an episode with
                // parentIndexNumber 0 in season 2 becomes season 2.
                seriesDetails(session, series.id)
                    .flatMap { season ->
                        season.episodes.map { episode ->
                            episode.copy(
                                seriesId = episode.seriesId.ifBlank { series.id },
                                seriesName = episode.seriesName.ifBlank { series.name },
                                parentIndexNumber = episode.parentIndexNumber
                                    .takeIf { it > 0 } ?: season.indexNumber
                            )
                        }
                    }
                    .firstOrNull { matchesResumeEpisode(item, it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A series whose details fail to load counts as no match, and the loop moves on.
                null
            }
            if (match != null) {
                return match
            }
        }
        return item
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return item
    }
}

fun matchesResumeSeries(
    episode: EmbyMediaItem,
    series: EmbyMediaItem
): Boolean {
    // A blank normalized name is rejected, so two nameless items never count as the same series.
    return series.type.equals("Series", ignoreCase = true) &&
        normalizedResumeSeriesName(episode.seriesName).isNotBlank() &&
        normalizedResumeSeriesName(episode.seriesName) == normalizedResumeSeriesName(series.name)
}

fun matchesResumeEpisode(
    original: EmbyMediaItem,
    candidate: EmbyMediaItem
): Boolean {
    // For example, an original S02E05 of "Show" matches a candidate Episode with indexNumber 5 and
    // parentIndexNumber 2 whose normalized series name is also that of "Show".
    return candidate.type.equals("Episode", ignoreCase = true) &&
        original.indexNumber > 0 &&
        original.parentIndexNumber > 0 &&
        candidate.indexNumber == original.indexNumber &&
        candidate.parentIndexNumber == original.parentIndexNumber &&
        normalizedResumeSeriesName(candidate.seriesName) ==
        normalizedResumeSeriesName(original.seriesName)
}

fun isPureResumeResource(
    item: EmbyMediaItem,
    library: EmbyLibrary? = null
): Boolean {
    // Backslashes become slashes so that Windows-style paths go through the same comparisons.
    val normalizedPath = item.path.replace('\\', '/')
    val pureSegment = normalizedPath.split(*charArrayOf()).any {
        it.equals("pure", ignoreCase = true) ||
            it.startsWith("pure-", ignoreCase = true) ||
            it.startsWith("")
    }
    if (pureSegment) {
        return true
    }

    // Without a segment hit, the item is pure only if a library is given, passes the name check,
    // and the path equals or lies under one of its locations. For example, location "/media/tv"
    // covers "/media/tv/Show/e.mkv" but not "/media/tv2/e.mkv".
    return library
        ?.name
        ?.contains("") == true &&
        library.locations.any { location ->
            val normalizedLocation = location.replace('\\', '/').trimEnd(*charArrayOf())
            normalizedLocation.isNotBlank() &&
                (normalizedPath == normalizedLocation || normalizedPath.startsWith("$normalizedLocation/"))
        }
}
