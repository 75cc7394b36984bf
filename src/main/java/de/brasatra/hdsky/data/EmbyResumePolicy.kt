/*
 * Collapses resume entries to one per work and builds their display titles. Entries are normalized
 * to playback episodes and mapped through identity. mediaWorkGroups then gives each identity id a
 * group index, and the surviving entries come back in server order or newest first.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * 继续观看按作品分组，每组只保留一条：保留服务端顺序时取最先出现的一条，否则取最近播放的一条。
 */
fun aggregateResumeEntries(
    entries: List<EmbyHistoryEntry>,
    preserveServerOrder: Boolean = false,
    identity: (EmbyMediaItem) -> EmbyMediaItem = EmbyMediaItem::resumeWorkIdentity,
): List<EmbyHistoryEntry> {
    val normalized = entries.map { entry -> entry.copy(item = entry.item.playbackEpisode()) }
    val identities = normalized.map { entry -> identity(entry.item) }
    val groupByItemId = mediaWorkGroups(identities)
        .withIndex()
        .flatMap { (groupIndex, group) -> group.map { item -> item.id to groupIndex } }
        .toMap()

    // Each entry is paired with its original index, which serves as server order and as the
    // tie-breaker.
    return normalized
        .mapIndexed { index, entry -> index to entry }
        .groupBy { (index, _) -> groupByItemId.getValue(identities[index].id) }
        .mapValues { (_, grouped) ->
            if (preserveServerOrder) {
                grouped.first()
            } else {
                grouped.maxWith(compareBy<Pair<Int, EmbyHistoryEntry>> { (_, entry) -> entry.lastPlayedAt })
            }
        }
        .values
        .let { grouped ->
            if (preserveServerOrder) {
                grouped.sortedBy { (index, _) -> index }
            } else {
                // Newest first; equal times, such as two zeros from missing dates, keep server
                // order.
                grouped.sortedWith(
                    compareByDescending<Pair<Int, EmbyHistoryEntry>> { (_, entry) -> entry.lastPlayedAt }
                        .thenBy { (index, _) -> index },
                )
            }
        }
        .map { (_, entry) -> entry }
}

/**
 * Wraps the name in a placeholder Series item so it gets the same title cleaning as real items.
 */
fun normalizedResumeSeriesName(value: String): String =
    EmbyMediaItem("", value, "Series").mediaSeriesTitle().normalizedMediaTitle()

fun continueWatchingTitle(item: EmbyMediaItem): String {
    val episode = item.playbackEpisode()
    if (!episode.type.equals("Episode", ignoreCase = true)) return episode.name

    val show = episode.seriesName
        .takeIf { it.isNotBlank() }
        ?.let(::cleanMediaSeriesTitle)
        ?: episode.name.let(::cleanMediaSeriesTitle)

    // Season 2 episode 5 gives "第2季第5集"; episode 5 with no season gives "第5集"; no numbers and no
    // series name return the bare name.
    val numbering = when {
        episode.indexNumber > 0 && episode.parentIndexNumber > 0 ->
            "第${episode.parentIndexNumber}季第${episode.indexNumber}集"
        episode.indexNumber > 0 -> "第${episode.indexNumber}集"
        episode.seriesName.isBlank() -> return episode.name
        else -> episode.name
    }
    // Yields, for example, "Show · 第2季第5集".
    return "$show · $numbering"
}
