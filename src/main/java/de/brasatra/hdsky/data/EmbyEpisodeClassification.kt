/*
 * Recognises episode-like media items from Emby metadata or from season and episode markers in
 * names and paths, then rebuilds them as synthetic series, releases and seasons. classifiedEpisode
 * is the parser that every other function calls. releaseKey hashes a path with its markers masked,
 * so all episodes of one release share an id. classifiedDetails assembles the series, version and
 * season views for one item, and normalizedSeason renumbers seasons indexed by a year.
 * playbackEpisode and classifiedLibraryItems rewrite items for playback and library listings,
 * always returning copies rather than mutating input.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import java.security.MessageDigest

internal data class ClassifiedEpisode(
    val title: String,
    val season: Int,
    val episode: Int
) {
    /**
     * Only the lowercased title goes into the key, so titles differing only in case match; for
     * example "Show" in season 2 gives "classified-episode:show" and "classified-episode:show:2".
     */
    val key: String = "classified-episode:${title.lowercase()}"
    val seasonKey: String = "$key:$season"
}

/**
 * Groups 1 and 2 hold season and episode for the S01E02 form, and groups 3 and 4 hold them for the
 * 第1季第2集 form; a match fills only one pair.
 */
private val episodeMarker = Regex(
    """(?i)(?:S(\d{1,3})[ ._-]*E(\d{1,4})|第\s*(\d{1,3})\s*季[ ._-]*第?\s*(\d{1,4})\s*集)"""
)
/**
 * The E number must sit between separators or string edges, so "Show.E05.mkv" matches but "THE05"
 * does not.
 */
private val episodeOnly = Regex("""(?i)(?:^|[ ._-])E(\d{1,4})(?:[ ._-]|$)""")

internal fun classifiedEpisode(item: EmbyMediaItem): ClassifiedEpisode? {
    if (item.directoryKind == "movie") return null
    if (item.type.lowercase() !in setOf("movie", "video", "series", "episode")) return null
    // Versions are tried first, so a grouped item takes its classification from its first
    // classifiable version.
    item.versions.firstNotNullOfOrNull { classifiedEpisode(it) }?.let { return it }
    if (
        item.type.equals("Episode", ignoreCase = true) &&
        item.seriesName.isNotBlank() &&
        item.indexNumber > 0 &&
        item.parentIndexNumber > 0
    ) {
        return ClassifiedEpisode(cleanMediaSeriesTitle(item.seriesName), item.parentIndexNumber, item.indexNumber)
    }
    // Fall back to parsing the display name and the file name for an episode marker.
    listOf(item.name, item.path.substringAfterLast('/').substringAfterLast('\\')).forEach { candidate ->
        val marker = episodeMarker.find(candidate) ?: return@forEach
        // Example: "Show.Name.2019.S01E02.mkv" gives "Show.Name.2019.", the trailing year is
        // dropped, leaving "Show.Name", which becomes "Show Name"; after Han characters, any Latin
        // tail is cut.
        val before = candidate.substring(0, marker.range.first)
            .replace(Regex("""(?:[ ._(\[-]+(?:19|20)\d{2})[ ._)\]-]*$"""), "")
            .trim(' ', '.', '_', '-', '[', '(')
            .replace(Regex("[._]+"), " ")
            .replace(Regex("""(?<=[\p{IsHan}])[ .]+[A-Za-z].*$"""), "")
            .trim()
        val title = cleanMediaSeriesTitle(before)
        if (title.isEmpty()) return@forEach
        // The ifBlank picks whichever group pair the marker actually filled.
        val season = marker.groupValues[1].ifBlank { marker.groupValues[3] }
            .toIntOrNull() ?: return@forEach
        val episode = marker.groupValues[2].ifBlank { marker.groupValues[4] }
            .toIntOrNull() ?: return@forEach
        // A zero season or episode falls through to the next candidate; the display name is always
        // tried before the file name.
        if (season > 0 && episode > 0) return ClassifiedEpisode(title, season, episode)
    }
    return null
}

internal fun classifiedSeries(item: EmbyMediaItem, raw: List<EmbyMediaItem>): EmbyMediaItem {
    val episode = classifiedEpisode(item) ?: return item
    return item.copy(
        name = episode.title,
        type = "Series",
        path = "",
        runtimeTicks = 0L,
        seriesName = episode.title,
        versions = raw,
        providerIds = emptyMap()
    )
}

// Stable id for one release: episode markers are masked so all episodes of a release share the key.
internal fun releaseKey(item: EmbyMediaItem): String {
    // Lowercasing happens before masking, so "/tv/Show.S01E02.mkv" and "/tv/Show.S01E03.mkv" both
    // become "/tv/show.S#E#.mkv" and hash alike.
    val base = (item.path.ifBlank { item.name }).lowercase()
        .replace(episodeMarker, "S#E#")
        .replace(episodeOnly, ".E#.")
    // The library name and version label keep identical file names in different libraries or
    // versions apart.
    val input = "${item.versionLibraryName}|$base|${item.mediaVersionLabel()}"
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
    // Only the first 12 digest bytes are kept, giving 24 hex characters.
    return "classified-release:${bytes.take(12).joinToString("") { "%02x".format(it) }}"
}

internal fun classifiedDetails(item: EmbyMediaItem, candidates: List<EmbyMediaItem>): ClassifiedDetails? {
    val episode = classifiedEpisode(item) ?: return null
    val rawVersions = item.rawMediaVersions() + candidates.flatMap { it.rawMediaVersions() }
    val currentIds = item.rawMediaVersions().map { it.id }
    // Picks the work group that contains any of the item's own raw versions, or an empty list when
    // none does.
    val rawGroup = mediaWorkGroups(rawVersions).firstOrNull { group ->
        group.any { member -> currentIds.any { id -> id == member.id } }
    }.orEmpty()
    // The key carries the title only, so versions of this title in every season are kept.
    val released = rawGroup.filter { classifiedEpisode(it)?.key == episode.key }
    // The grouping uses the same releaseKey as the seasons below, so a version id equals its
    // seasons' seriesId.
    val seriesVersions = released.groupBy { releaseKey(it) }.map { (key, versions) ->
        classifiedSeries(versions.first(), versions).copy(id = key)
    }
    val seasons = released.groupBy { releaseKey(it) }.flatMap { (releaseKey, versions) ->
        versions.groupBy { classifiedEpisode(it)!!.season }.map { (seasonNumber, episodes) ->
            EmbySeason(
                id = "$releaseKey:$seasonNumber",
                name = "第 $seasonNumber 季",
                indexNumber = seasonNumber,
                seriesId = releaseKey,
                episodes = episodes.map { member ->
                    val current = classifiedEpisode(member)!!
                    member.copy(
                        seriesId = releaseKey,
                        seriesName = episode.title,
                        type = "Episode",
                        parentIndexNumber = seasonNumber,
                        indexNumber = current.episode,
                        versions = emptyList()
                    )
                }.sortedBy { it.indexNumber },
                versionLabel = episodes.first().mediaVersionLabel()
            )
        }
    }.sortedBy { it.indexNumber }
    return ClassifiedDetails(
        series = classifiedSeries(item, released),
        versions = orderedMediaVersions(seriesVersions),
        seasons = seasons
    )
}

// Seasons indexed by a year are renumbered from the episode markers when the paths don't name that year as a season.
internal fun normalizedSeason(season: EmbySeason): EmbySeason {
    // Only indexes from 1900 to 2099 are treated as years.
    if (season.indexNumber !in 1900..2099) return season
    val indexNumber = season.indexNumber
    val paths = season.episodes.map { it.path.ifBlank { it.name } }
    // For 2021, this matches "S2021", "Season 2021" or "2021季" in any path, which keeps the year
    // as the season.
    val renderedTitle = "(?i)(?:S|Season[ ._-]*)$indexNumber(?:\\D|$)|第?${indexNumber}季"
    if (paths.any { renderedTitle.toRegex().containsMatchIn(it) }) return season
    val parsed = paths.mapNotNull { path ->
        episodeMarker.find(path)?.groupValues?.let { it[1].ifBlank { it[3] } }?.toIntOrNull()
    }.distinct().singleOrNull()
    // With no full marker, season 1 is used only when every path has a bare E number; an empty
    // season stays unchanged.
    val seasonNumber = parsed ?: 1.takeIf { paths.isNotEmpty() && paths.all(episodeOnly::containsMatchIn) }
    ?: return season
    return season.copy(
        name = "第 $seasonNumber 季",
        indexNumber = seasonNumber,
        episodes = season.episodes.map { it.copy(parentIndexNumber = seasonNumber) }
    )
}

internal fun playbackEpisode(item: EmbyMediaItem): EmbyMediaItem {
    val episode = classifiedEpisode(item) ?: return item
    // An Episode that already has a non-classified seriesId is returned untouched.
    if (
        !item.type.equals("Episode", ignoreCase = true) ||
        item.seriesId.isBlank() ||
        item.seriesId.startsWith("classified-release:")
    ) {
        // An existing classified-release id is reused, so it matches the id classifiedDetails
        // assigned.
        val releaseId = item.seriesId.takeIf { it.startsWith("classified-release:") } ?: releaseKey(item)
        return item.copy(
            seriesId = releaseId,
            seriesName = episode.title,
            type = "Episode",
            parentIndexNumber = episode.season,
            indexNumber = episode.episode,
            versions = emptyList(),
            providerIds = emptyMap()
        )
    }
    return item
}

internal fun classifiedLibraryItems(items: List<EmbyMediaItem>): List<EmbyMediaItem> {
    val all = items.flatMap { it.rawMediaVersions() }.distinctBy { it.id }
    val generic = all.filter {
        it.type.lowercase() in setOf("movie", "video") && classifiedEpisode(it) != null
    }
    val genericIds = generic.map { it.id }.toSet()
    val genericGroups = generic.map(EmbyMediaItem::mediaGroupKey).toSet()
    // Keeps the generic items plus Series entries sharing their media group key, then drops groups
    // that contain no generic item.
    return all
        .filter { it.id in genericIds || it.type.equals("Series", true) && it.mediaGroupKey() in genericGroups }
        .groupMediaVersions()
        .filter { series -> series.rawMediaVersions().any { it.id in genericIds } }
}
