package de.brasatra.hdsky.model

/** One torrent row of the site's torrent list. */
data class SiteTorrent(
    val id: Long,
    val title: String,
    val subtitle: String = "",
    val posterUrl: String = "",
    val category: String = "",
    val size: String = "",
    val seeders: Int = 0,
    val leechers: Int = 0,
    val completed: Int = 0,
    val published: String = "",
    val promotion: String = "",
)

data class SiteResourceCategory(
    val id: Int,
    val name: String,
)

/** A torrent's detail page: the row plus what only the detail page has. */
data class SiteTorrentDetail(
    val torrent: SiteTorrent,
    val posterUrl: String = "",
    val downloadUrl: String = "",
    val description: String = "",
    val fromCache: Boolean = false,
)

data class HDSkyCookieCloud(
    val hasCookie: Boolean,
    val cookie: String,
    val updatedAtMs: Long,
)

/** Limits are the KB/s texts of the push dialogs (blank = no limit). */
data class TorrentPushOptions(
    val savePath: String = "",
    val category: String = "",
    val tags: String = "",
    val downloadLimitKb: String = "",
    val uploadLimitKb: String = "",
    val startPaused: Boolean = false,
)

data class SiteResourcesUiState(
    val items: List<SiteTorrent> = emptyList(),
    val categories: List<SiteResourceCategory> = emptyList(),
    val query: String = "",
    val selectedCategoryId: Int? = null,
    val page: Int = 1,
    val hasNextPage: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val sessionAvailable: Boolean = false,
    val fromCache: Boolean = false,
    val cacheStale: Boolean = false,
    val cachedAt: Long = 0L,
    val selectionMode: Boolean = false,
    val selectedIds: Set<Long> = emptySet(),
    val detail: SiteTorrentDetail? = null,
    val detailLoading: Boolean = false,
    val loginVisible: Boolean = false,
    val pushing: Boolean = false,
    val pushSuccess: Boolean = false,
    val message: String? = null,
    val error: String? = null,
) {
    val selectedTorrents: List<SiteTorrent> get() = items.filter { it.id in selectedIds }
}

data class SiteTorrentFormatGroup(
    val key: String,
    val label: String,
    val torrents: List<SiteTorrent>,
)

/** Torrents of one title and season; a torrent without episode or season marks is a group of its own. */
data class SiteTorrentGroup(
    val key: String,
    val title: String,
    val seasonLabel: String,
    val chineseTitle: String,
    val actors: String,
    val posterUrl: String,
    val torrents: List<SiteTorrent>,
    val formatGroups: List<SiteTorrentFormatGroup>,
) {
    val single: Boolean get() = torrents.size == 1 && seasonLabel.isBlank()
}

private val seasonEpisodePattern = Regex("""(?i)\bS(\d{1,2})(?:E(\d{1,4})(?:-?E?(\d{1,4}))?)?\b""")
private val episodeOnlyPattern = Regex("""(?i)\bE[Pp]?(\d{1,4})(?:-E?[Pp]?(\d{1,4}))?\b""")
private val chineseEpisodePattern = Regex("""第\s*(\d{1,4})\s*(?:-\s*(\d{1,4})\s*)?集""")

private fun episodeRange(title: String): IntRange? {
    seasonEpisodePattern.find(title)?.let { m ->
        val first = m.groupValues[2].toIntOrNull() ?: return null
        return first..(m.groupValues[3].toIntOrNull() ?: first)
    }
    (episodeOnlyPattern.find(title) ?: chineseEpisodePattern.find(title))?.let { m ->
        val first = m.groupValues[1].toInt()
        return first..(m.groupValues[2].toIntOrNull() ?: first)
    }
    return null
}

private fun episodeText(range: IntRange): String =
    if (range.first == range.last) "E%02d".format(range.first) else "E%02d-E%02d".format(range.first, range.last)

/** "E05" or "E01-E03" from a release title, null when it names no episode. */
fun siteTorrentEpisodeLabel(title: String): String? = episodeRange(title)?.let(::episodeText)

/** The span of episodes the torrents cover, e.g. "E01-E08"; null when none names an episode. */
fun siteTorrentEpisodeRangeLabel(torrents: List<SiteTorrent>): String? {
    val ranges = torrents.mapNotNull { episodeRange(it.title) }
    if (ranges.isEmpty()) return null
    return episodeText(ranges.minOf { it.first }..ranges.maxOf { it.last })
}

/** The Chinese title: the subtitle up to its first separator, without bracketed notes. */
fun siteTorrentChineseTitle(subtitle: String): String =
    subtitle.split('|', '｜', '/').firstOrNull().orEmpty()
        .replace(Regex("""\[[^]]*]|【[^】]*】"""), "")
        .substringBefore("主演").trim()

/** The actors named after "主演" in the subtitle. */
fun siteTorrentActors(subtitle: String): String {
    val start = subtitle.indexOf("主演")
    if (start < 0) return ""
    return subtitle.substring(start + 2).trimStart(':', '：', ' ').split('|', '｜').first().trim()
}

private fun splitRelease(title: String): Triple<String, String, String>? {
    val match = seasonEpisodePattern.find(title)
        ?: episodeOnlyPattern.find(title)
        ?: return null
    val name = title.substring(0, match.range.first).replace('.', ' ').trim()
    val season = if (match.value.startsWith("S", ignoreCase = true)) "S%02d".format(match.groupValues[1].toInt()) else ""
    val format = title.substring(match.range.last + 1).replace('.', ' ').trim()
    return Triple(name, season, format)
}

/**
 * Groups a page of torrents in the order they first appear: releases of one title and season go
 * together, split by format (what follows the episode mark); any other torrent stands alone.
 */
fun groupSiteTorrents(items: List<SiteTorrent>): List<SiteTorrentGroup> {
    val groups = LinkedHashMap<String, MutableList<Pair<SiteTorrent, Triple<String, String, String>?>>>()
    items.forEach { torrent ->
        val parts = splitRelease(torrent.title)?.takeIf { it.first.isNotBlank() }
        val key = if (parts == null) "single-${torrent.id}" else "${parts.first.lowercase()}|${parts.second}"
        groups.getOrPut(key) { mutableListOf() } += torrent to parts
    }
    return groups.map { (key, members) ->
        val torrents = members.map { it.first }
        val first = members.first()
        val formats = LinkedHashMap<String, MutableList<SiteTorrent>>()
        members.forEach { (torrent, parts) ->
            formats.getOrPut(parts?.third.orEmpty().ifBlank { torrent.title }) { mutableListOf() } += torrent
        }
        val subtitle = torrents.firstOrNull { it.subtitle.isNotBlank() }?.subtitle.orEmpty()
        SiteTorrentGroup(
            key = key,
            title = first.second?.first ?: first.first.title,
            seasonLabel = first.second?.second.orEmpty(),
            chineseTitle = siteTorrentChineseTitle(subtitle),
            actors = siteTorrentActors(subtitle),
            posterUrl = torrents.firstOrNull { it.posterUrl.isNotBlank() }?.posterUrl.orEmpty(),
            torrents = torrents,
            formatGroups = formats.map { (label, list) -> SiteTorrentFormatGroup("$key|$label", label, list) },
        )
    }
}
