/*
 * Gathers each entry's "key" string into a JSON array and sends it as a page request. getString
 * throws if an entry has no key.
 */
package de.brasatra.hdsky.data

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbyCatalogRepository.requestPage(
    entries: List<JSONObject>,
    token: String,
): JSONObject {
    val keys = entries.map { it.getString("key") }
    return request("page", token, JSONArray(keys))
}
