/*
 * Each function here is a one-line extension that passes its receiver as the first argument to the
 * same-named top-level function and passes any other arguments through unchanged. The forwarding
 * adds no logic, so a change in behaviour belongs in the top-level function. Because the argument
 * count differs, each call resolves to the top-level function and not back to the extension.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyUiState
import org.json.JSONArray

// The item helpers are written as plain functions and called both that way and as extensions;
// these forward the extension form to them.

internal fun EmbyMediaItem.playbackEpisode(): EmbyMediaItem = playbackEpisode(this)

internal fun EmbyMediaItem.rawMediaVersions(): List<EmbyMediaItem> = rawMediaVersions(this)

internal fun List<EmbyMediaItem>.groupMediaVersions(): List<EmbyMediaItem> = groupMediaVersions(this)

/**
 * sameMediaWork and isSeriesWork are public, while the other forwards are internal to the module.
 */
fun EmbyMediaItem.sameMediaWork(other: EmbyMediaItem): Boolean = sameMediaWork(this, other)

fun EmbyMediaItem.isSeriesWork(): Boolean = isSeriesWork(this)

/**
 * With the default empty catalog, the top-level function gets no other items to match against.
 */
internal fun EmbyMediaItem.resumeWorkIdentity(catalog: List<EmbyMediaItem> = emptyList()): EmbyMediaItem =
    resumeWorkIdentity(this, catalog)

/**
 * Without arguments, the label comes from no source name and the item's own mediaStreams.
 */
internal fun EmbyMediaItem.mediaVersionLabel(
    sourceName: String = "",
    streams: List<EmbyMediaStreamInfo> = mediaStreams,
): String = mediaVersionLabel(this, sourceName, streams)

internal fun EmbyMediaItem.hasDirectoryPoster(): Boolean = hasDirectoryPoster(this)

internal fun EmbyMediaItem.classifiedEpisode(): ClassifiedEpisode? = classifiedEpisode(this)

internal fun JSONArray?.parseEmbyStreams(): List<EmbyMediaStreamInfo> = parseEmbyStreams(this)

internal fun EmbyMediaItem.metadataReleaseName(): Boolean = metadataReleaseName(this)

internal fun EmbyMediaItem.needsSharedMetadata(): Boolean = needsSharedMetadata(this)

internal fun EmbyMediaItem.mediaSeriesTitle(): String = mediaSeriesTitle(this)

/**
 * The generic overload takes a label selector for any element type; the overload below it is for
 * media items only.
 */
internal fun <T> List<T>.orderedMediaVersions(label: (T) -> String): List<T> = orderedMediaVersions(this, label)

internal fun List<EmbyMediaItem>.orderedMediaVersions(): List<EmbyMediaItem> = orderedMediaVersions(this)

internal fun String.normalizedMediaTitle(): String = normalizedMediaTitle(this)

internal fun EmbyUiState.libraryTaggedItems(): List<EmbyMediaItem> = libraryTaggedItems(this)

internal fun EmbyMediaItem.mediaGroupKey(): String = mediaGroupKey(this)
