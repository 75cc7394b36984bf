/*
 * Collapses library items that stand for the same work into one display item that carries the
 * alternatives as versions. Items are first flattened into raw versions and then grouped. One
 * member of each group is picked as its face, and flag and date fields are merged across all
 * members. Title normalization and group keys decide which items end up together.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyUiState
import java.text.Normalizer
import java.util.Locale

/**
 * NFKD splits accented letters into a base letter plus a combining mark, and the letter-or-digit
 * filter drops the mark, so "Amélie (2001)" becomes "amelie2001".
 */
internal fun normalizedMediaTitle(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKD)
        .lowercase(Locale.ROOT)
        .filter { it.isLetterOrDigit() }

internal fun mediaSeriesTitle(item: EmbyMediaItem): String =
    classifiedEpisode(item)?.title
        ?: cleanMediaSeriesTitle(item.seriesName.takeIf(String::isNotBlank) ?: item.name)

/**
 * A catalog work key overrides title matching. Series works are keyed by title alone so their
 * episodes meet. Other items add type and year, so a Movie "Dune" from 2021 gives
 * "movie:dune:2021". A title that normalizes to nothing falls back to the item id, which keeps
 * such items ungrouped.
 */
internal fun mediaGroupKey(item: EmbyMediaItem): String {
    if (item.catalogWorkKey.isNotBlank()) return "catalog:" + item.catalogWorkKey
    val seriesWork = isSeriesWork(item)
    val title = normalizedMediaTitle(if (seriesWork) mediaSeriesTitle(item) else item.name)
    if (title.isBlank()) return "item:${item.id}"
    return if (seriesWork) "series:$title"
    else "${item.type.lowercase(Locale.ROOT)}:$title:${item.year}"
}

/**
 * An item without versions stands for itself. Nested versions are stripped so the result is flat,
 * and a repeated id keeps its first occurrence.
 */
internal fun rawMediaVersions(item: EmbyMediaItem): List<EmbyMediaItem> =
    item.versions.ifEmpty { listOf(item) }
        .map { it.copy(versions = emptyList()) }
        .distinctBy(EmbyMediaItem::id)

// Grouping works on the raw versions, so items that were already grouped are split up again first.
internal fun groupMediaVersions(items: List<EmbyMediaItem>): List<EmbyMediaItem> =
    mediaWorkGroups(items.flatMap(::rawMediaVersions))
        .map { group ->
            val preferred = group.maxWithOrNull(
                compareBy<EmbyMediaItem> { it.imageTag.isNotBlank() }
                    .thenBy { it.type.equals("Series", ignoreCase = true) }
                    .thenBy { it.has4k }
                    .thenBy { it.hasHdr }
                    .thenBy(::isPureResumeResource)
                    .thenBy { it.dateCreated },
            )!!
            // Under the comparator above, true sorts after false, so the chosen member is ranked
            // by artwork first, then Series type, 4K, HDR, pure resume resource and latest
            // creation date. With no catalog key, a member that classifiedEpisode recognizes goes
            // through classifiedSeries. Otherwise the group is kept as versions only when it has
            // at least two members.
            val displayPreferred = if (preferred.catalogWorkKey.isBlank() && classifiedEpisode(preferred) != null) classifiedSeries(preferred, group)
            else preferred.copy(versions = group.takeIf { it.size > 1 }.orEmpty())
            // The merged item takes the newest creation date. Favorite, HDR and 4K are set if any
            // member has them, and played only if every member is. Season numbers come from all
            // members plus classified episode seasons, deduplicated and ascending.
            displayPreferred.copy(
                dateCreated = group.maxOf(EmbyMediaItem::dateCreated),
                isFavorite = group.any(EmbyMediaItem::isFavorite),
                isPlayed = group.all(EmbyMediaItem::isPlayed),
                hasHdr = group.any(EmbyMediaItem::hasHdr),
                has4k = group.any(EmbyMediaItem::has4k),
                catalogSeasonNumbers = group.flatMap { it.catalogSeasonNumbers + listOfNotNull(classifiedEpisode(it)?.season) }
                    .distinct()
                    .sorted(),
            )
        }

/**
 * Each raw version is stamped with the name of the section it came from before any grouping.
 */
internal fun libraryTaggedItems(state: EmbyUiState): List<EmbyMediaItem> =
    state.librarySections.flatMap { section ->
        section.items.flatMap(::rawMediaVersions).map { it.copy(versionLibraryName = section.library.name) }
    }

/**
 * A missing item gives an empty first field, as in "|src1|<wireName>|<url>".
 */
internal fun variantIdentity(variant: EmbyPlaybackVariant): String =
    listOf(variant.item?.id.orEmpty(), variant.mediaSourceId, variant.method.wireName, variant.url)
        .joinToString("|")
