/*
 * Builds classified playback details for an item across all its versions, then merges season
 * episodes into one list per season for a picker.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession

// 找出与当前条目同属一部作品的所有版本，先按去掉版本列表的条目分类，失败再用原条目
suspend fun EmbyApi.classifiedPlaybackContext(
    session: EmbySession, item: EmbyMediaItem, candidates: List<EmbyMediaItem>
): ClassifiedDetails? {
    // Groups the item's and candidates' versions, deduplicated by ID, into works and keeps the
    // group containing the item; if no group has it, only the item's own versions are used.
    val versions = mediaWorkGroups(
        (item.rawMediaVersions() + candidates.flatMap { it.rawMediaVersions() }).distinctBy { it.id }
    ).firstOrNull { group -> group.any { it.id == item.id } } ?: item.rawMediaVersions()
    val details = classifiedDetails(item.copy(versions = emptyList()), versions)
        ?: classifiedDetails(item, versions) ?: return null
    // Series versions that are not classified as an episode, plus the details' series versions,
    // are the sources whose seasons get loaded.
    val seasonSources = versions.filter { it.type.equals("Series", true) && it.classifiedEpisode() == null }
        .plus(details.series.versions)
    val loaded = loadVersionSeasons(session, seasonSources)
    return details.copy(versions = versions.filter {
        it.type.equals("Series", true) && it.classifiedEpisode() == null
    }.plus(details.versions).orderedMediaVersions(), seasons = loaded)
}

// 按季合并各版本；每集只保留一个版本，优先保留选中的 ID
internal fun playbackPickerSeasons(seasons: List<EmbySeason>, selectedId: String): List<EmbySeason> =
    seasons.groupBy { it.indexNumber }.toSortedMap().values.map { seasonVersions ->
        val episodes = seasonVersions.flatMap { season -> season.episodes.map { it.playbackEpisode() } }
            .groupBy { it.indexNumber?.takeIf { number -> number > 0 }?.toString() ?: it.id }
            .values.map { versions -> versions.firstOrNull { it.id == selectedId } ?: versions.first() }
            .sortedWith(compareBy<EmbyMediaItem> { it.indexNumber }.thenBy { it.id })
        // Each season number keeps its first season's metadata but gets the merged episodes.
        seasonVersions.first().copy(episodes = episodes)
    }
