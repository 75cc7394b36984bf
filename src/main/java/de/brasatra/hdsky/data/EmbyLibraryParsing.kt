package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import org.json.JSONArray
import org.json.JSONObject

/** Items[{Id, Name, CollectionType}] of a views or folders answer; entries without an Id are dropped. */
internal fun parseEmbyLibraries(root: JSONObject): List<EmbyLibrary> =
    objects(root.optJSONArray("Items")).mapNotNull { item ->
        val id = item.optString("Id")
        if (id.isBlank()) null else EmbyLibrary(id, item.optString("Name"), item.optString("CollectionType"))
    }

/** Library/VirtualFolders: [{ItemId (or Id), Name, CollectionType, Locations[]}]. */
internal fun parseEmbyVirtualFolders(array: JSONArray): List<EmbyLibrary> =
    objects(array).mapNotNull { folder ->
        val id = folder.optString("ItemId").ifBlank { folder.optString("Id") }
        if (id.isBlank()) return@mapNotNull null
        val locations = folder.optJSONArray("Locations")
        EmbyLibrary(
            id,
            folder.optString("Name"),
            folder.optString("CollectionType"),
            if (locations == null) emptyList() else List(locations.length()) { locations.optString(it) }.filter { it.isNotBlank() }
        )
    }
