package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.data.mediaVersionLabel
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import java.text.Normalizer

const val BUILT_IN_SERVER = "hdsky-built-in"

internal val providers = setOf("imdb", "tmdb", "tvdb")

// Two items are the same work only if at least one provider id is present on both and all shared ids agree.
fun sameExternalWork(a: EmbyMediaItem, b: EmbyMediaItem): Boolean {
    // Type compares case-insensitively; a year of 0 or less counts as unknown and never conflicts.
    if (!a.type.equals(b.type, true) || a.year > 0 && b.year > 0 && a.year != b.year) return false
    val checks = providers.mapNotNull { key ->
        val left = a.providerIds[key]?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        val right = b.providerIds[key]?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        left.equals(right, ignoreCase = true)
    }
    // With no provider id present on both items there is no evidence, so the result is false.
    if (checks.isNotEmpty()) return checks.all { it }
    return false
}

internal fun serverFormatLabel(
    item: EmbyMediaItem,
    name: String,
    streams: List<EmbyMediaStreamInfo>,
    container: String,
): String = mediaVersionLabel(item, name, streams)
    .takeUnless { it == "版本信息待获取" }
    ?: container.uppercase().ifBlank { name.ifBlank { "格式未提供" } }

fun selectServerMatch(item: EmbyMediaItem, candidates: List<EmbyMediaItem>): EmbyMediaItem? {
    candidates.firstOrNull { sameExternalWork(item, it) }?.let { return it }
    // The title fallback needs a known year; otherwise it would match too loosely.
    if (item.year <= 0) return null
    // Fallback: a unique candidate with the same type, year and normalized title and no conflicting provider id.
    val title = item.name.normalizedServerTitle()
    return candidates
        .filter { candidate ->
            candidate.type.equals(item.type, true) &&
                candidate.year == item.year &&
                candidate.name.normalizedServerTitle() == title &&
                title.isNotBlank() &&
                providers.all { key ->
                    val left = item.providerIds[key].orEmpty()
                    val right = candidate.providerIds[key].orEmpty()
                    // A blank id on either side is not a conflict; only two different non-blank
                    // ids reject.
                    left.isBlank() || right.isBlank() || left.equals(right, true)
                }
        }
        .distinctBy { it.id }
        .singleOrNull()
}

/**
 * For example, "The Matrix: Reloaded" becomes "thematrixreloaded".
 */
private fun String.normalizedServerTitle(): String =
    Normalizer.normalize(this, Normalizer.Form.NFKC).lowercase()
        .filter(Char::isLetterOrDigit)

/**
 * Keeps the work metadata but clears per-source playback state and stream data.
 */
internal fun EmbyMediaItem.forSource(path: String, container: String): EmbyMediaItem =
    copy(
        container = container,
        path = path,
        isFavorite = false,
        played = false,
        bitrate = 0,
        mediaSourceId = "",
        mediaStreams = emptyList(),
        streamUrl = "",
    )
