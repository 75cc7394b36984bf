/*
 * Converts music items to JSON objects and back. musicItemToJson writes each field, always with an
 * empty poster URL and with artists and genres as arrays; musicItemFromJson rebuilds an item with
 * defaults for gaps, using toStringList for those arrays.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

import org.json.JSONArray
import org.json.JSONObject

/**
 * The artist and genre lists are written as JSON arrays, one element per entry.
 */
fun musicItemToJson(item: EmbyMediaItem): JSONObject = JSONObject()
    .put("id", item.id)
    .put("name", item.name)
    .put("type", item.type)
    .put("year", item.year)
    .put("overview", item.overview)
    .put("runtimeTicks", item.runtimeTicks)
    .put("container", item.container)
    .put("sortName", item.sortName)
    .put("premiereDate", item.premiereDate)
    .put("dateCreated", item.dateCreated)
    .put("indexNumber", item.indexNumber)
    .put("imageTag", item.imageTag)
    .put("posterUrl", "")
    .put("path", item.path)
    .put("isFavorite", item.isFavorite)
    .put("isPlayed", item.isPlayed)
    .put("album", item.album)
    .put("albumArtist", item.albumArtist)
    .put("artists", JSONArray(item.artists))
    .put("discNumber", item.discNumber)
    .put("genres", JSONArray(item.genres))

fun musicItemFromJson(root: JSONObject): EmbyMediaItem? {
    // optString gives an empty string for an absent key, so a missing id is also blank.
    val id = root.optString("id")
    // An entry without a usable id yields null instead of an item.
    if (id.isBlank()) return null
    // Missing numbers fall back to 0, flags to false and type to Audio; posterUrl keeps only text
    // before the first question mark, so "a/b.jpg?tag=1" becomes "a/b.jpg".
    return EmbyMediaItem(
        id = id,
        name = root.optString("name", "未命名音频"),
        type = root.optString("type", "Audio"),
        year = root.optInt("year", 0),
        overview = root.optString("overview"),
        runtimeTicks = root.optLong("runtimeTicks", 0L),
        container = root.optString("container"),
        sortName = root.optString("sortName"),
        premiereDate = root.optString("premiereDate"),
        dateCreated = root.optString("dateCreated"),
        indexNumber = root.optInt("indexNumber", 0),
        imageTag = root.optString("imageTag"),
        posterUrl = root.optString("posterUrl").substringBefore("?"),
        path = root.optString("path"),
        isFavorite = root.optBoolean("isFavorite", false),
        isPlayed = root.optBoolean("isPlayed", false),
        album = root.optString("album"),
        albumArtist = root.optString("albumArtist"),
        artists = root.optJSONArray("artists").toStringList(),
        discNumber = root.optInt("discNumber", 0),
        genres = root.optJSONArray("genres").toStringList()
    )
}

private fun JSONArray?.toStringList(): List<String> {
    // A missing array gives an empty list.
    if (this == null) return emptyList()
    return buildList {
        // Blank entries are skipped, so ["Rock", "", " "] gives ["Rock"].
        for (index in 0 until length()) optString(index).takeIf { it.isNotBlank() }?.let(::add)
    }
}
