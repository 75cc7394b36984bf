/*
 * Stores extra Emby addresses ("routes") for each user and server as a JSON array in private
 * SharedPreferences, plus the id of the selected route. The list is keyed "uid/serverId", and the
 * selection uses the same key with "/active" appended. Reads always put a "primary" route built
 * from the server address first, and write() strips it back out. Each save or select increments
 * revision, which active() reads so Compose readers recompose after a change.
 */
package de.brasatra.hdsky.data.external

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import de.brasatra.hdsky.model.EmbyRoute
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ExternalRouteStore(context: Context) {
    private val prefs = context.getSharedPreferences("external_emby_routes_v1", Context.MODE_PRIVATE)
    val revision = mutableIntStateOf(0)
    private fun key(uid: Long, server: ExternalEmbyAccount) = "$uid/${server.id}"
    // The "primary" route always comes from the server address; only extra routes are stored.
    fun routes(uid: Long, server: ExternalEmbyAccount): List<EmbyRoute> {
        // An absent key yields "[]", so a fresh server lists only the primary route.
        val saved = prefs.getString(key(uid, server), "[]")!!
        return listOf(EmbyRoute("primary", "主线路", server.address)) + JSONArray(saved).let { a -> List(a.length()) { a.getJSONObject(it).let { o -> EmbyRoute(o.getString("id"), o.getString("name"), o.getString("url")) } } }
    }
    /**
     * If no selection is stored, this falls back to "primary"; if the stored id is not in the
     * current list, it returns null.
     */
    fun active(uid: Long, server: ExternalEmbyAccount): EmbyRoute? { revision.intValue; val id = prefs.getString("${key(uid, server)}/active", "primary")!!; return routes(uid, server).firstOrNull { it.id == id } }
    /**
     * This throws IllegalArgumentException for an id not in routes(), including stale ids.
     */
    fun select(uid: Long, server: ExternalEmbyAccount, id: String) { require(routes(uid, server).any { it.id == id }); prefs.edit().putString("${key(uid, server)}/active", id).apply(); revision.intValue++ }
    fun save(uid: Long, server: ExternalEmbyAccount, id: String?, name: String, url: String) {
        val normalized = normalizeExternalEmbyAddress(url); val routes = routes(uid, server)
        // Because routes includes primary, a URL equal to the normalized server address is also
        // rejected; a null id means a new route.
        require(id != "primary" && routes.none { it.url == normalized && it.id != id }) { "线路已存在" }
        // An edited route is re-appended at the end, so editing moves it last.
        write(uid, server, routes.filterNot { it.id == id } + EmbyRoute(id ?: UUID.randomUUID().toString(), name.trim().ifBlank { "备用线路" }, normalized))
    }
    fun remove(uid: Long, server: ExternalEmbyAccount, id: String) {
        require(id != "primary")
        // The selection moves to primary before deletion so it never names a removed route.
        if (active(uid, server)?.id == id) select(uid, server, "primary")
        write(uid, server, routes(uid, server).filterNot { it.id == id })
    }
    private fun write(uid: Long, server: ExternalEmbyAccount, rows: List<EmbyRoute>) {
        prefs.edit().putString(key(uid, server), JSONArray().apply { rows.filterNot { it.id == "primary" }.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("url", it.url)) } }.toString()).apply(); revision.intValue++
    }
}
