/*
 * Turns a JSON summary into a HybridSnapshot of per-library sections. It checks scope, version and
 * entry count, then groups entries by display library, falling back to their libraryID. Each entry
 * is checked, built with api.parseEmbyMediaItem and passed through api.directoryPresentation.
 * Playlist libraries are left out, and the IDs of all accepted items are returned with the
 * snapshot.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.data.directory.directoryPresentation
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list rather than failing.
 */
fun JSONArray?.strings(): List<String> = this?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList<String>()

fun parseHybridSummary(root: JSONObject, scope: HybridScope, api: EmbyApi, session: EmbySession): HybridSnapshot {
    require(scope.permits(root)) { "摘要服务器或权限范围不匹配" }
    require(root.optString("version").isNotBlank()) { "摘要版本缺失" }
    val libraries = root.getJSONArray("libraries").objects().map { EmbyLibrary(it.getString("id"), it.getString("name"), it.optString("collectionType")) }
    val entries = root.getJSONArray("entries").objects()
    // More than 20,000 entries make require throw IllegalArgumentException before any entry is
    // parsed.
    require(entries.size <= 20_000) { "摘要条目超限" }
    val shared = HashMap<String, String>()
    // Long texts (64+ chars) are replaced by one shared instance per distinct value.
    fun intern(value: String): String { val stored = shared.getOrPut(value) { value }; return stored }
    // Only values of 64 or more characters are put back into the object; a null object or a
    // shorter value is left as it is.
    fun JSONObject?.internField(field: String) { val value = this?.optString(field).orEmpty(); if (value.length >= 64 && this != null) put(field, intern(value)) }
    val seenItems = HashSet<String>()
    val libraryIds = libraries.map { it.id }.toSet()
    // A displayLibraryID that is not among the libraries is ignored, so "x" falls back to
    // libraryID "a"; that fallback must still be a known library.
    val groups = entries.groupBy { val directory = it.optJSONObject("directory"); directory?.optString("displayLibraryID")?.takeIf(libraryIds::contains) ?: it.getString("libraryID") }.mapValues { (rootId, roots) ->
        require(rootId in libraryIds) { "摘要媒体库无效" }
        roots.map { entry ->
            val id = entry.getString("id")
            val item = entry.getJSONObject("item")
            require(!item.has("UserData")) { "公共摘要不应包含个人状态" }
            item.internField("Overview")
            entry.optJSONObject("directory")?.optJSONObject("presentation").internField("overview")
            entry.optJSONObject("directory")?.optJSONObject("presentation")?.optJSONObject("poster").internField("url")
            // seenItems.add returns false for a repeated id, so a second entry with the same id
            // fails here.
            require(id == item.getString("Id") && seenItems.add(id) && entry.getString("workKey").isNotBlank() && entry.getString("digest").isNotBlank()) { "摘要条目重复或不完整" }
            val workKey = entry.getString("workKey")
            // The version library name comes from the entry's own libraryID, not its display
            // library; season numbers such as [2,0,2,1] become [1,2].
            api.directoryPresentation(api.parseEmbyMediaItem(item, session).copy(
                    unknownVideo = false,
                    versionLibraryName = libraries.firstOrNull { it.id == entry.getString("libraryID") }?.name.orEmpty(),
                    catalogWorkKey = workKey,
                    catalogSeasonNumbers = entry.optJSONArray("seasonNumbers")?.let { value -> (0 until value.length()).map { value.getInt(it) }.filter { it > 0 }.distinct().sorted() }.orEmpty()
                ),
                entry.optJSONObject("directory"),
                null,
                session
            )
        }
    }
    // A library with no grouped entries still gets a section with an empty list.
    val sections = libraries.filterNot { it.collectionType.equals("playlists", true) }.map { EmbyLibrarySection(it, groups[it.id].orEmpty()) }
    return HybridSnapshot(root, sections, seenItems)
}
