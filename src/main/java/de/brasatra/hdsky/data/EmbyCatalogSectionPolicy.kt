/*
 * Decides which items a catalog section shows, using the indexed list and cached items.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

// 完整快照且不过滤时直接使用索引；否则合并索引与缓存中允许的条目，并按 ID 去重
internal fun catalogSectionItems(indexed: List<EmbyMediaItem>, cached: List<EmbyMediaItem>,
    allowed: Set<String>?, complete: Boolean): List<EmbyMediaItem> {
    val validCached = cached.filter { allowed == null || it.id in allowed }
    // A complete, non-empty, unfiltered index wins outright; otherwise indexed items come first,
    // so they are the ones kept when cached items share an ID.
    if (complete && allowed == null && indexed.isNotEmpty()) return indexed
    return (indexed + validCached).distinctBy { it.id }
}
