/*
 * Keeps the play history as one JSON array string under a single SharedPreferences key. persist
 * serializes each entry and its whole media item by hand, and load parses it back field by field,
 * so both mappings must use the same keys. load returns entries newest first and caps them at
 * thirty, while persist writes whatever list it is given.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import org.json.JSONArray
import org.json.JSONObject

class EmbyHistoryStore(
    private val preferences: SharedPreferences
) {
    fun load(): List<EmbyHistoryEntry> {
        // With no saved value, an empty list is returned without touching the parser.
        val raw = preferences.getString(KEY_HISTORY, null) ?: return emptyList()
        // Any parse error, such as a corrupt stored string, is caught and turns the whole result
        // into an empty list rather than a partial one.
        return runCatching {
            val array = JSONArray(raw)
            // After parsing, entries are sorted by lastPlayedAt descending and only the 30 most
            // recent are kept, so 45 stored entries load as the 30 latest.
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not objects, or that lack an item object, are skipped, and
                    // missing numeric fields read as 0 through optLong.
                    val entry = array.optJSONObject(index) ?: continue
                    val itemJson = entry.optJSONObject("item") ?: continue
                    add(
                        EmbyHistoryEntry(
                            item = itemFromJson(itemJson).playbackEpisode(),
                            positionMs = entry.optLong("positionMs"),
                            durationMs = entry.optLong("durationMs"),
                            lastPlayedAt = entry.optLong("lastPlayedAt")
                        )
                    )
                }
            }.sortedByDescending { it.lastPlayedAt }.take(MAX_HISTORY_SIZE)
        }.getOrDefault(emptyList())
    }

    fun persist(history: List<EmbyHistoryEntry>) {
        // apply commits asynchronously, so the write may not have reached disk when persist
        // returns. The list is stored as given, without sorting or trimming.
        preferences.edit()
            .putString(KEY_HISTORY, historyToJson(history))
            .apply()
    }

    private fun historyToJson(history: List<EmbyHistoryEntry>): String {
        val array = JSONArray()
        history.forEach { item ->
            array.put(
                JSONObject()
                    .put("positionMs", item.positionMs)
                    .put("durationMs", item.durationMs)
                    .put("lastPlayedAt", item.lastPlayedAt)
                    .put("item", itemToJson(item.item))
            )
        }
        return array.toString()
    }

    /**
     * List fields are wrapped in JSONArray. Every key written here needs a matching read in
     * itemFromJson, or its value is lost on load.
     */
    private fun itemToJson(item: EmbyMediaItem): JSONObject =
        JSONObject()
            .put("id", item.id)
            .put("name", item.name)
            .put("type", item.type)
            .put("year", item.year)
            .put("overview", item.overview)
            .put("imageTag", item.imageTag)
            .put("posterUrl", item.posterUrl)
            .put("backdropUrl", item.backdropUrl)
            .put("runtimeTicks", item.runtimeTicks)
            .put("videoType", item.videoType)
            .put("container", item.container)
            .put("sortName", item.sortName)
            .put("premiereDate", item.premiereDate)
            .put("dateCreated", item.dateCreated)
            .put("path", item.path)
            .put("indexNumber", item.indexNumber)
            .put("parentIndexNumber", item.parentIndexNumber)
            .put("seriesId", item.seriesId)
            .put("seriesName", item.seriesName)
            .put("isFavorite", item.isFavorite)
            .put("isPlayed", item.isPlayed)
            .put("hasHdr", item.hasHdr)
            .put("has4k", item.has4k)
            .put("audioCodecs", JSONArray(item.audioCodecs))
            .put("album", item.album)
            .put("albumArtist", item.albumArtist)
            .put("artists", JSONArray(item.artists))
            .put("discNumber", item.discNumber)
            .put("genres", JSONArray(item.genres))

    /**
     * Absent keys fall back to empty strings, 0 or false, except name and type, which default to a
     * fixed placeholder name and Video. Blank strings inside the three list fields are dropped.
     */
    private fun itemFromJson(root: JSONObject): EmbyMediaItem =
        EmbyMediaItem(
            id = root.optString("id"),
            name = root.optString("name", "未命名视频"),
            type = root.optString("type", "Video"),
            year = root.optInt("year"),
            overview = root.optString("overview"),
            imageTag = root.optString("imageTag"),
            posterUrl = root.optString("posterUrl"),
            backdropUrl = root.optString("backdropUrl"),
            runtimeTicks = root.optLong("runtimeTicks"),
            videoType = root.optString("videoType"),
            container = root.optString("container"),
            sortName = root.optString("sortName"),
            premiereDate = root.optString("premiereDate"),
            dateCreated = root.optString("dateCreated"),
            path = root.optString("path"),
            indexNumber = root.optInt("indexNumber"),
            parentIndexNumber = root.optInt("parentIndexNumber"),
            seriesId = root.optString("seriesId"),
            seriesName = root.optString("seriesName"),
            isFavorite = root.optBoolean("isFavorite"),
            isPlayed = root.optBoolean("isPlayed"),
            hasHdr = root.optBoolean("hasHdr"),
            has4k = root.optBoolean("has4k"),
            audioCodecs = root.optJSONArray("audioCodecs")?.let { array ->
                (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf(String::isNotBlank) }
            }.orEmpty(),
            album = root.optString("album"),
            albumArtist = root.optString("albumArtist"),
            artists = root.optJSONArray("artists")?.let { array ->
                (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf(String::isNotBlank) }
            }.orEmpty(),
            discNumber = root.optInt("discNumber"),
            genres = root.optJSONArray("genres")?.let { array ->
                (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf(String::isNotBlank) }
            }.orEmpty()
        )

    /**
     * Renaming KEY_HISTORY leaves previously saved history unread, and MAX_HISTORY_SIZE limits
     * only what load returns, not what persist stores.
     */
    private companion object {
        const val KEY_HISTORY = "play_history"
        const val MAX_HISTORY_SIZE = 30
    }
}
