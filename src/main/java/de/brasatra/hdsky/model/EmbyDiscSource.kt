/*
 * Decides from container strings and paths whether media is an ISO image or Blu-ray structure that
 * needs a disc index.
 */
package de.brasatra.hdsky.model

import java.util.Locale

/**
 * Only the first comma-separated entry counts, so "ISO,mkv" matches but "mkv,iso" does not.
 */
fun isEmbyDiscContainer(value: String): Boolean = value.substringBefore(',')
    .trim()
    .trimStart('.')
    .lowercase(Locale.ROOT) in setOf("iso", "blurayiso", "bluray", "bdmv")

fun isEmbyDiscPath(value: String): Boolean {
    // Query and fragment are cut and backslashes become slashes, so "D:\Movie\BDMV?x" matches.
    val normalized = value.substringBefore('?')
        .substringBefore('#')
        .replace('\\', '/')
        .lowercase(Locale.ROOT)
    return normalized.endsWith(".iso") || normalized.endsWith("/bdmv") || normalized.contains("/bdmv/")
}

fun isEmbyIsoResource(item: EmbyMediaItem): Boolean =
    item.container.lowercase(Locale.ROOT) in setOf("iso", "blurayiso") ||
        item.videoType.equals("iso", ignoreCase = true) ||
        item.path.substringBefore('?').substringBefore('#').endsWith(".iso", ignoreCase = true)

/**
 * True if any of the three container values or any of the three locations matches.
 */
fun requiresDiscIndex(item: EmbyMediaItem, source: EmbyPlaybackSource): Boolean =
    listOf(item.container, item.videoType, source.container).any(::isEmbyDiscContainer) ||
        listOf(item.path, source.originUrl, source.url).any(::isEmbyDiscPath)
