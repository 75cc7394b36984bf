package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry

fun mergeEmbyResumeDates(
    entries: List<EmbyHistoryEntry>,
    dates: Map<String, EmbyResumeDate>
): List<EmbyHistoryEntry> = entries
    .map { entry ->
        val remote = dates[entry.item.id]
        // A remote date is taken only when its position equals the local position and it is later;
        // otherwise the entry is kept unchanged.
        if (remote != null && remote.position == entry.positionMs && remote.playedAt > entry.lastPlayedAt) {
            entry.copy(lastPlayedAt = remote.playedAt)
        } else {
            entry
        }
    }
    // Negative timestamps count as "never played" and sort last.
    .sortedByDescending { it.lastPlayedAt.coerceAtLeast(0L) }
