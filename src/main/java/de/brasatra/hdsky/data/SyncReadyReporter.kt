/*
 * Publishes the parsed catalog, then reports its item count; does neither once the sync is
 * inactive.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrarySection

// 先发布解析好的目录，再报告资源总数
internal suspend fun reportSyncReady(
    active: () -> Boolean,
    publish: (EmbyCatalogHome) -> Unit,
    parsed: EmbyCatalogHome,
    progress: (String) -> Unit
) {
    if (!active()) return
    publish(parsed)
    // Sums item counts across sections, so sections of 3 and 5 items report 8.
    progress("本机目录已就绪 · ${parsed.sections.sumOf { section: EmbyLibrarySection -> section.items.size }} 条资源")
}
