/*
 * Decides whether two Emby media items are the same work, and splits item lists into groups of
 * such works. A shared non-blank catalogWorkKey settles identity first. Otherwise the checks run
 * in order: whether each item counts as a series, the item type, external provider ids, and
 * finally mediaGroupKey. mediaWorkGroups builds groups one item at a time. It indexes each group
 * by its members' keys, so sameMediaWork runs only against groups that share a key.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Matches a Chinese-style "第N季" marker, or a "season N" or "sN" token bounded by separators or the
 * string ends, such as " S02" in "Show S02".
 */
private val seasonMarker = Regex(
    "(?i)(?:第\\s*[0-9一二三四五六七八九十百零〇两]+\\s*季|(?:^|[ ._–—-])(?:season\\s*|s)0*\\d{1,3}(?=$|[ ._–—-]))",
)

/**
 * Cuts a separator-led Latin tail that follows a Han character or digit. "凡人 Mortal" becomes "凡人",
 * while a purely Latin title keeps its text.
 */
private val latinSuffix = Regex("(?<=[\\p{IsHan}0-9])[ ._–—-]+[A-Za-z].*$")

/**
 * Season markers are replaced before the Latin tail is cut, and separators are then trimmed from
 * both ends, so "Show S02" becomes "Show  " and then "Show".
 */
fun cleanMediaSeriesTitle(value: String): String =
    value
        .replace(seasonMarker, " ")
        .replace(latinSuffix, "")
        .trim { it == ' ' || it == '.' || it == '_' || it == '-' || it == '–' || it == '—' }

fun isSeriesWork(item: EmbyMediaItem): Boolean = when {
    item.directoryKind == "movie" -> false
    // Items of any other directory kind count as series only if classifiedEpisode returns non-null
    // or the Emby type is series, season or episode.
    item.directoryKind != "tv" && classifiedEpisode(item) == null && item.type.lowercase() !in setOf("series", "season", "episode") -> false
    else -> true
}

/**
 * Items that classifiedEpisode matches yield no ids, so they can only be matched through
 * mediaGroupKey. Keys and values are lowercased, which makes "TMDB" and "tmdb" compare equal.
 */
private fun workProviders(item: EmbyMediaItem): Map<String, String> {
    if (classifiedEpisode(item) != null) return emptyMap()
    return item.providerIds
        .mapKeys { (key, _) -> key.lowercase() }
        .filterKeys { it in setOf("tmdb", "tvdb", "imdb") }
        .filterValues { it.isNotBlank() }
        .mapValues { (_, value) -> value.lowercase() }
}

private fun providerConflict(a: EmbyMediaItem, b: EmbyMediaItem): Boolean {
    val left = workProviders(a)
    val right = workProviders(b)
    if (left.isEmpty()) return false
    // A conflict needs the same provider on both sides with different values. A provider present
    // on only one side never conflicts.
    return left.any { (provider, value) -> right[provider]?.let { existing -> existing != value } == true }
}

fun sameMediaWork(a: EmbyMediaItem, b: EmbyMediaItem): Boolean {
    if (a.id == b.id) return true
    if (a.catalogWorkKey.isNotBlank() && b.catalogWorkKey.isNotBlank()) {
        return a.catalogWorkKey == b.catalogWorkKey
    }
    val seriesA = isSeriesWork(a)
    val seriesB = isSeriesWork(b)
    if (seriesA != seriesB) return false
    if (!seriesA && !a.type.equals(b.type, ignoreCase = true)) return false
    if (providerConflict(a, b)) return false
    val leftProviders = workProviders(a)
    val rightProviders = workProviders(b)
    // Once no provider disagrees, a single shared provider value is enough to call the items the
    // same work.
    if (leftProviders.isNotEmpty() && leftProviders.any { (provider, value) -> rightProviders[provider] == value }) {
        return true
    }
    // Fall back to the group key computed without the catalog key.
    return mediaGroupKey(a.copy(catalogWorkKey = "")) == mediaGroupKey(b.copy(catalogWorkKey = ""))
}

fun mediaWorkGroups(items: List<EmbyMediaItem>): List<List<EmbyMediaItem>> {
    val unique = items.distinctBy { it.id }
    // Catalog-keyed groups come first. The remaining items are grouped recursively, and that call
    // cannot loop because none of its input has a catalog key.
    if (unique.any { it.catalogWorkKey.isNotBlank() }) {
        val cataloged = unique.filter { it.catalogWorkKey.isNotBlank() }
        return cataloged.groupBy { it.catalogWorkKey }.values.toList() +
            unique.filter { it.catalogWorkKey.isBlank() }.takeIf(List<EmbyMediaItem>::isNotEmpty)?.let(::mediaWorkGroups).orEmpty()
    }
    val positions = unique.mapIndexed { index, item -> item.id to index }.toMap()
    val components = mutableListOf<MutableList<EmbyMediaItem>>()
    val componentProviders = mutableListOf<MutableMap<String, MutableSet<String>>>()
    val keyComponents = mutableMapOf<String, MutableSet<Int>>()
    // Items with more provider ids are placed first so they anchor the components.
    unique.sortedByDescending { workProviders(it).size }.forEach { item ->
        val providers = workProviders(item)
        val keys = listOf(mediaGroupKey(item)) + providers.map { (provider, value) ->
            "${isSeriesWork(item)}|$provider|$value"
        }
        // A component qualifies only if none of its recorded ids contradicts this item's ids and
        // at least one member passes sameMediaWork.
        val candidates = keys.flatMap { keyComponents[it].orEmpty() }.distinct().filter { componentIndex ->
            providers.all { (provider, value) ->
                componentProviders[componentIndex][provider]?.all { existing -> existing == value } != false
            } && components[componentIndex].any { sameMediaWork(it, item) }
        }
        // Join only when exactly one component matches; otherwise start a new one.
        val index = candidates.singleOrNull() ?: components.size.also {
            components.add(mutableListOf())
            componentProviders.add(mutableMapOf())
        }
        components[index].add(item)
        providers.forEach { (provider, value) ->
            componentProviders[index].getOrPut(provider) { mutableSetOf() }.add(value)
        }
        keys.forEach { key -> keyComponents.getOrPut(key) { mutableSetOf() }.add(index) }
    }
    // Components are ordered by the earliest input position of any member, not by size.
    return components
        .sortedBy { component -> component.minOf { positions.getValue(it.id) } }
}
