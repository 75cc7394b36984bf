/*
 * Decides whether an Emby item should get shared provider metadata and whether it already has a
 * directory poster. Every check keys off the item name, overview and poster URL, and a shared
 * request must be buildable first.
 */
@file:JvmName("EmbySharedMetadataQueryKt")

package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

internal fun metadataReleaseName(item: EmbyMediaItem): Boolean =
    Regex("""[\p{IsHan}0-9][._ ][A-Za-z]|(?i)(2160p|1080p|web[ ._-]?dl|bluray|remux)""")
        .containsMatchIn(item.name)

/**
 * Any one gap is enough: a classified episode, a blank overview, a release-style name, no poster,
 * or an Emby image URL without a tag.
 */
internal fun needsSharedMetadata(item: EmbyMediaItem): Boolean =
    EmbySharedMetadataQuery.from(item) != null && (
        classifiedEpisode(item) != null ||
        item.overview.isBlank() ||
        metadataReleaseName(item) ||
        item.posterUrl.isBlank() ||
        (item.posterUrl.contains("/Images/") && !Regex("""[?&]tag=[^&]+""").containsMatchIn(item.posterUrl)))

/** A directory poster needs a directory WorkID and, for Emby image URLs, a tag parameter. */
internal fun hasDirectoryPoster(item: EmbyMediaItem): Boolean =
    item.directoryWorkID.isNotBlank() &&
        item.posterUrl.isNotBlank() &&
        (!item.posterUrl.contains("/Images/") || Regex("""[?&]tag=[^&]+""").containsMatchIn(item.posterUrl))
