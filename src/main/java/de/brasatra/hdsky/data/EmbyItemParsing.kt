/*
 * Turns one Emby item JSON object into an EmbyMediaItem. parseEmbyMediaItem reads fields directly
 * and fills the cast and artwork through parseCast and artworkUrls, which get every image through
 * the receiver's imageUrl. The first media source supplies values the item itself lacks. The built
 * item passes through versionLabelCache when one is set, then through directoryPresentation, whose
 * result is returned.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.data.directory.directoryPresentation
import de.brasatra.hdsky.model.EmbyCatalogSource
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applied after non-actors and entries without id or name have been removed.
 */
private const val MAX_CAST_SIZE = 30

/**
 * Keeps People entries whose Type is blank or equals Actor ignoring case, in array order, and
 * drops any with a blank Id or Name. The tag is PrimaryImageTag, or ImageTags.Primary when that
 * key is missing. A missing People array gives an empty list.
 */
private fun EmbyApi.parseCast(root: JSONObject, session: EmbySession): List<EmbyPerson> =
    root.optJSONArray("People")
        ?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                .filter { it.optString("Type").isBlank() || it.optString("Type").equals("Actor", true) }
                .mapNotNull { people ->
                    EmbyPerson(
                        id = people.optString("Id"),
                        name = people.optString("Name"),
                        role = people.optString("Role"),
                        imageUrl = people.optString("Id").takeIf { it.isNotBlank() }?.let { personId ->
                            imageUrl(
                                session,
                                personId,
                                people.optString("PrimaryImageTag", people.optJSONObject("ImageTags")?.optString("Primary").orEmpty()),
                                maxWidth = 260
                            )
                        }.orEmpty()
                    ).takeIf { it.id.isNotBlank() && it.name.isNotBlank() }
                }
        }
        ?.take(MAX_CAST_SIZE)
        ?: emptyList()

/**
 * Backdrop and thumb images of the item, else of its parent (series), in that order; blank ids
 * and tags are skipped.
 */
private fun EmbyApi.artworkUrls(item: JSONObject, session: EmbySession): List<String> = buildList {
    // Each tag array gives only its first tag, so at most three URLs result; distinct removes
    // identical ones.
    val id = item.optString("Id")
    item.optJSONArray("BackdropImageTags")?.optString(0)?.takeIf { id.isNotBlank() && it.isNotBlank() }
        ?.let { add(imageUrl(session, id, it, "Backdrop")) }
    val parentBackdrop = item.optString("ParentBackdropItemId")
    item.optJSONArray("ParentBackdropImageTags")?.optString(0)?.takeIf { parentBackdrop.isNotBlank() && it.isNotBlank() }
        ?.let { add(imageUrl(session, parentBackdrop, it, "Backdrop")) }
    val parentThumb = item.optString("ParentThumbItemId")
    item.optString("ParentThumbImageTag").takeIf { parentThumb.isNotBlank() && it.isNotBlank() }
        ?.let { add(imageUrl(session, parentThumb, it, "Thumb")) }
}.distinct()

internal fun EmbyApi.parseEmbyMediaItem(item: JSONObject, session: EmbySession): EmbyMediaItem {
    // May be null when MediaSources is missing or empty, and every fallback that reads it then
    // gets empty text.
    val mediaSource = item.optJSONArray("MediaSources")?.optJSONObject(0)
    val imageTags = item.optJSONObject("ImageTags")
    val id = item.optString("Id")
    // ImageTags.Primary is used only when the PrimaryImageTag key is missing.
    val imageTag = item.optString("PrimaryImageTag", imageTags?.optString("Primary").orEmpty())
    val userData = item.optJSONObject("UserData")
    // Top-level MediaStreams win over those of the first source; the empty array lets the scans
    // below run with zero streams.
    val streams = item.optJSONArray("MediaStreams") ?: mediaSource?.optJSONArray("MediaStreams") ?: JSONArray()
    val videoStream = (0 until streams.length()).asSequence()
        .mapNotNull { streams.optJSONObject(it) }
        .firstOrNull { it.optString("Type").equals("Video", true) }
    // Keeps first-seen order without blanks or repeats, e.g. aac, ac3, aac gives [aac, ac3].
    val audioCodecs = (0 until streams.length()).asSequence()
        .mapNotNull { streams.optJSONObject(it) }
        .filter { it.optString("Type").equals("Audio", true) }
        .mapNotNull { it.optString("Codec").takeIf(String::isNotBlank) }
        .distinct()
        .toList()
    // Zero without a video stream; has4k needs width of at least 3800 or height of at least 2160,
    // so a 3840x1600 file qualifies through its width.
    val width = videoStream?.optInt("Width", 0) ?: 0
    val height = videoStream?.optInt("Height", 0) ?: 0
    // Missing fields read as empty text, so all three are joined with spaces; HDR, DOVI and
    // smpte2084 give "HDR DOVI smpte2084", which hasHdr matches by substring. Without a video
    // stream the result is empty.
    val videoRange = listOfNotNull(
        videoStream?.optString("VideoRange"),
        videoStream?.optString("VideoRangeType"),
        videoStream?.optString("ColorTransfer")
    ).joinToString(" ")

    // optString fallbacks apply only to missing keys, and isNull guards keep a JSON null from
    // arriving as the text "null". Season numbers that are not positive read as 0 or less and are
    // removed. ProviderIds keys are lowercased, so keys that differ only in case keep the later
    // value.
    val parsed = EmbyMediaItem(
        id = id,
        name = item.optString("Name", "未命名视频"),
        type = item.optString("Type", "Video"),
        year = item.optInt("ProductionYear", 0),
        overview = item.optString("Overview"),
        runtimeTicks = item.optLong("RunTimeTicks", 0L),
        videoType = item.optString("VideoType", mediaSource?.optString("VideoType").orEmpty()),
        container = item.optString("Container", mediaSource?.optString("Container").orEmpty()),
        sortName = item.optString("SortName", item.optString("Name")),
        premiereDate = item.optString("PremiereDate"),
        dateCreated = item.optString("DateCreated"),
        indexNumber = item.optInt("IndexNumber", 0),
        parentIndexNumber = item.optInt("ParentIndexNumber", 0),
        seriesId = item.optString("SeriesId").takeUnless { item.isNull("SeriesId") }.orEmpty(),
        seriesName = item.optString("SeriesName").takeUnless { item.isNull("SeriesName") }.orEmpty(),
        cast = parseCast(item, session),
        imageTag = imageTag,
        posterUrl = imageUrl(session, id, imageTag),
        backdropUrl = artworkUrls(item, session).firstOrNull().orEmpty(),
        artworkUrls = artworkUrls(item, session),
        // JSON null values are treated as missing, a blank item path falls back to the media source path
        path = item.optString("Path").takeUnless { item.isNull("Path") }?.takeIf(String::isNotBlank)
            ?: mediaSource?.takeUnless { it.isNull("Path") }?.optString("Path").orEmpty(),
        isFavorite = userData?.optBoolean("IsFavorite", false) ?: false,
        isPlayed = userData?.optBoolean("Played", false) ?: false,
        hasHdr = videoRange.contains("hdr", ignoreCase = true) ||
            videoRange.contains("dovi", ignoreCase = true) ||
            videoRange.contains("dolby", ignoreCase = true),
        has4k = width >= 3800 || height >= 2160,
        videoWidth = width,
        videoRange = videoRange,
        audioCodecs = audioCodecs,
        mediaStreams = parseEmbyStreams(streams),
        catalogSeasonNumbers = item.optJSONArray("CatalogSeasonNumbers")
            ?.let { array -> (0 until array.length()).map(array::optInt).filter { it > 0 }.distinct() }
            ?: emptyList(),
        catalogLabel = item.optString("CatalogLabel").takeUnless { item.isNull("CatalogLabel") }.orEmpty(),
        providerIds = item.optJSONObject("ProviderIds")?.let { ids ->
            ids.keys().asSequence().associate { key -> key.lowercase() to ids.optString(key) }
        }.orEmpty(),
        catalogSources = objects(item.optJSONArray("MediaSources")).map { source ->
            EmbyCatalogSource(
                id = source.optString("Id"),
                label = source.optString("label"),
                streams = parseEmbyStreams(source.optJSONArray("MediaStreams"))
            )
        }
    )
    // CatalogDirectory and CatalogArtwork may be absent and are then passed as null.
    val cached = versionLabelCache?.item(session, parsed) ?: parsed
    return directoryPresentation(cached, item.optJSONObject("CatalogDirectory"), item.optJSONObject("CatalogArtwork"), session)
}
