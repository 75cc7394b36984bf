/*
 * Sorts media versions so those whose label contains "Pure" come first, then by resolution rank
 * from high to low. sortedWith is stable, so ties keep their input order.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * label is called on each comparison, so it may run several times per element.
 */
internal fun <T> orderedMediaVersions(values: List<T>, label: (T) -> String): List<T> =
    values.sortedWith(compareByDescending<T> { label(it).contains("Pure", ignoreCase = true) }
        .thenByDescending { resolutionRank(label(it)) })

/**
 * 按 Pure 优先、再按分辨率从高到低排序：Pure > 8K > 4K > 1080p > 720p。
 */
internal fun orderedMediaVersions(values: List<EmbyMediaItem>): List<EmbyMediaItem> =
    orderedMediaVersions(values, ::mediaVersionLabelForOrder)

private fun mediaVersionLabelForOrder(item: EmbyMediaItem): String = mediaVersionLabel(item)

/**
 * Labels without a resolution rank get 0 and sort last within their Pure group.
 */
private fun resolutionRank(label: String): Int = when {
    Regex("""(?i)\b(8k|4320p)\b""").containsMatchIn(label) -> 4320
    Regex("""(?i)\b(4k|2160p)\b""").containsMatchIn(label) -> 2160
    Regex("""(?i)\b1080p\b""").containsMatchIn(label) -> 1080
    Regex("""(?i)\b720p\b""").containsMatchIn(label) -> 720
    else -> 0
}
