/*
 * Holds one page of torrents and categories with paging and cache flags; the defaults describe an
 * empty, uncached first page.
 */
package de.brasatra.hdsky.model

data class SiteTorrentPage(
    val items: List<SiteTorrent> = emptyList(),
    val categories: List<SiteResourceCategory> = emptyList(),
    val page: Int = 1,
    val hasNextPage: Boolean = false,
    val fromCache: Boolean = false,
    val cachedAt: Long = 0L,
    val cacheStale: Boolean = false
)
