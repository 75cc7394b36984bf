/*
 * Finds the most recently played history entry that belongs to a detail item and turns it into a
 * resume label. Series match through their episodes, and other items match by the same id or the
 * same work. The label shows minutes and seconds, plus the episode number for series.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.resumeWorkIdentity
import de.brasatra.hdsky.data.sameMediaWork
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

fun findDetailResumeEntry(
    item: EmbyMediaItem,
    history: List<EmbyHistoryEntry>
): EmbyHistoryEntry? {
    // Returns null for an empty history or when no entry matches; otherwise the entry with the
    // largest lastPlayedAt.
    return history
        .asSequence()
        .filter { entry ->
            if (item.type.equals("Series", ignoreCase = true))
                matchesSeries(item, entry.item)
            else
                matchesMovie(item, entry.item)
        }
        .maxByOrNull { it.lastPlayedAt }
}

fun detailPlaybackLabel(item: EmbyMediaItem, history: List<EmbyHistoryEntry>): String? {
    val entry = findDetailResumeEntry(item, history) ?: return null
    // Example: 3725000 ms gives 3725 s, which formats as "62:05"; minutes are not split into
    // hours, and negative positions show as 00:00.
    val position = entry.positionMs.coerceAtLeast(0L) / 1000
    val formatted = "%02d:%02d".format(position / 60, position % 60)
    // An index of 0 or below leaves out the episode part.
    val episode = if (item.type.equals("Series", ignoreCase = true) && entry.item.indexNumber > 0)
        "第${entry.item.indexNumber}集 · "
    else ""
    return "继续播放 · $episode$formatted"
}

private fun matchesSeries(series: EmbyMediaItem, candidate: EmbyMediaItem): Boolean {
    // Only episodes can resume a series; they match by seriesId or by the same work identity.
    if (!candidate.type.equals("Episode", ignoreCase = true)) return false

    return candidate.seriesId == series.id ||
        sameMediaWork(resumeWorkIdentity(candidate), series)
}

private fun matchesMovie(movie: EmbyMediaItem, candidate: EmbyMediaItem): Boolean {
    // Episodes are excluded, so a movie never picks up an episode's history entry.
    if (candidate.type.equals("Episode", ignoreCase = true)) return false
    return candidate.id == movie.id || sameMediaWork(movie, candidate)
}
