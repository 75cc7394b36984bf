/*
 * Converts media items to and from org.json objects for a local cache. toEmbyCacheJson writes
 * every field, plus nested catalog sources, versions and cast. toEmbyCachedMediaItem reads the
 * same keys back and rebuilds the item with tolerant defaults. Stream lists go through the stream
 * helpers, while people and string arrays go through the private helpers below. A key added on one
 * side must also be added on the other, or it is lost on a round trip.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyCatalogSource
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Versions are written recursively but with their own version lists cleared, so the cache holds at
 * most one level of versions. A null field ends up with no key, since org.json removes a key when
 * it is put with null, and the reader then falls back to its default. sourceLabelVersion is always
 * written as 2, next to the computed sourceLabel.
 */
fun EmbyMediaItem.toEmbyCacheJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("catalogSeasonNumbers", JSONArray(catalogSeasonNumbers))
    .put("catalogLabel", catalogLabel)
    .put("providerIds", JSONObject(providerIds))
    .put("catalogSources", JSONArray(catalogSources.map { source ->
        JSONObject()
            .put("id", source.id)
            .put("label", source.label)
            .put("streams", source.streams.toStreamMetadataJson())
    }))
    .put("name", name)
    .put("type", type)
    .put("year", year)
    .put("overview", overview)
    .put("runtimeTicks", runtimeTicks)
    .put("videoType", videoType)
    .put("container", container)
    .put("sortName", sortName)
    .put("premiereDate", premiereDate)
    .put("dateCreated", dateCreated)
    .put("indexNumber", indexNumber)
    .put("parentIndexNumber", parentIndexNumber)
    .put("seriesId", seriesId)
    .put("seriesName", seriesName)
    .put("imageTag", imageTag)
    .put("posterUrl", posterUrl)
    .put("backdropUrl", backdropUrl)
    .put("artworkUrls", JSONArray(artworkUrls))
    .put("path", path)
    .put("isFavorite", isFavorite)
    .put("isPlayed", isPlayed)
    .put("hasHdr", hasHdr)
    .put("has4k", has4k)
    .put("videoWidth", videoWidth)
    .put("videoRange", videoRange)
    .put("versionLibraryName", versionLibraryName)
    // Nested versions are stored without their own version list.
    .put("versions", JSONArray(versions.map { version ->
        version.copy(versions = emptyList()).toEmbyCacheJson()
    }))
    .put("audioCodecs", JSONArray(audioCodecs))
    .put("mediaStreams", mediaStreams.toStreamMetadataJson())
    .put("sourceLabelVersion", 2)
    .put("sourceLabel", mediaVersionLabel())
    .put("album", album)
    .put("albumArtist", albumArtist)
    .put("artists", JSONArray(artists))
    .put("discNumber", discNumber)
    .put("genres", JSONArray(genres))
    .put("cast", JSONArray(cast.map { it.toJson() }))

/**
 * Every key is optional: missing strings read as empty, numbers as 0 and booleans as false, a
 * missing name becomes a fixed placeholder and a missing type becomes Video. Version entries that
 * are not objects are skipped, and the rest are parsed recursively. Season numbers keep only
 * positive, distinct values, so [0, 2, 2, 3] becomes [2, 3]. Provider ids map each key of the
 * stored object to its value read as a string.
 */
fun JSONObject.toEmbyCachedMediaItem(): EmbyMediaItem = EmbyMediaItem(
    id = optString("id"),
    name = optString("name", "未命名视频"),
    type = optString("type", "Video"),
    year = optInt("year"),
    overview = optString("overview"),
    runtimeTicks = optLong("runtimeTicks"),
    videoType = optString("videoType"),
    container = optString("container"),
    sortName = optString("sortName"),
    premiereDate = optString("premiereDate"),
    dateCreated = optString("dateCreated"),
    indexNumber = optInt("indexNumber"),
    parentIndexNumber = optInt("parentIndexNumber"),
    seriesId = optString("seriesId"),
    seriesName = optString("seriesName"),
    cast = personList("cast"),
    imageTag = optString("imageTag"),
    posterUrl = optString("posterUrl"),
    backdropUrl = optString("backdropUrl"),
    artworkUrls = stringList("artworkUrls"),
    path = optString("path"),
    isFavorite = optBoolean("isFavorite"),
    isPlayed = optBoolean("isPlayed"),
    hasHdr = optBoolean("hasHdr"),
    has4k = optBoolean("has4k"),
    videoWidth = optInt("videoWidth"),
    videoRange = optString("videoRange"),
    audioCodecs = stringList("audioCodecs"),
    mediaStreams = optJSONArray("mediaStreams").parseEmbyStreams(),
    album = optString("album"),
    albumArtist = optString("albumArtist"),
    artists = stringList("artists"),
    discNumber = optInt("discNumber"),
    genres = stringList("genres"),
    versions = optJSONArray("versions")?.let { values ->
        (0 until values.length()).mapNotNull { values.optJSONObject(it)?.toEmbyCachedMediaItem() }
    }.orEmpty(),
    versionLibraryName = optString("versionLibraryName"),
    catalogSeasonNumbers = optJSONArray("catalogSeasonNumbers")?.let { values ->
        (0 until values.length()).map { values.optInt(it) }
            .filter { it > 0 }
            .distinct()
    }.orEmpty(),
    catalogLabel = optString("catalogLabel"),
    providerIds = optJSONObject("providerIds")?.let { providers ->
        providers.keys().asSequence().associateWith { providers.optString(it) }
    }.orEmpty(),
    catalogSources = optJSONArray("catalogSources").objects().map { source ->
        EmbyCatalogSource(
            id = source.optString("id"),
            label = source.optString("label"),
            streams = source.optJSONArray("streams").parseEmbyStreams(),
        )
    },
)

/**
 * Writes the four person keys that toEmbyPerson reads back.
 */
private fun EmbyPerson.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("role", role)
    .put("imageUrl", imageUrl)

/**
 * Absent keys read as empty strings, and personList then discards any person whose id came back
 * blank.
 */
private fun JSONObject.toEmbyPerson(): EmbyPerson = EmbyPerson(
    id = optString("id"),
    name = optString("name"),
    role = optString("role"),
    imageUrl = optString("imageUrl"),
)

/**
 * A missing array gives an empty list, and blank entries are dropped, so ["a", " ", ""] reads back
 * as ["a"].
 */
private fun JSONObject.stringList(key: String): List<String> =
    optJSONArray(key)?.let { values ->
        (0 until values.length()).mapNotNull { index ->
            values.optString(index).takeIf { it.isNotBlank() }
        }
    }.orEmpty()

/**
 * Entries that are not JSON objects or whose id is blank are skipped, and a missing key yields an
 * empty list.
 */
private fun JSONObject.personList(key: String): List<EmbyPerson> =
    optJSONArray(key)?.let { values ->
        (0 until values.length()).mapNotNull { index ->
            values.optJSONObject(index)?.toEmbyPerson()?.takeIf { it.id.isNotBlank() }
        }
    }.orEmpty()
