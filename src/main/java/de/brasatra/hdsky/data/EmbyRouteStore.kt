/*
 * Keeps the Emby server routes as one JSON array string under a single SharedPreferences key. load
 * parses it and drops entries without a url, entries failing isAllowedEmbyServerUrl and repeated
 * urls; persist applies the same filters before writing. upsert, edit and upsertMany take the
 * current list, persist the result at once and return it, so callers should keep the returned list
 * as the new state.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences

import de.brasatra.hdsky.model.EmbyRoute

import org.json.JSONArray
import org.json.JSONObject

internal class EmbyRouteStore(
    private val preferences: SharedPreferences,
) {
    fun load(): List<EmbyRoute> {
        val raw = preferences.getString(KEY_ROUTES, null) ?: return emptyList()
        // Malformed stored JSON yields an empty list instead of an exception.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val url = item.optString("url").takeIf { it.isNotBlank() } ?: continue
                    if (!isAllowedEmbyServerUrl(url)) continue
                    add(EmbyRoute(
                        id = item.optString("id", url),
                        name = item.optString("name").takeIf { it.isNotBlank() }
                            ?: defaultEmbyRouteName(url),
                        url = url,
                    ))
                }
            }.distinctBy { it.url }
        }.getOrDefault(emptyList())
    }

    fun persist(routes: List<EmbyRoute>) {
        val array = JSONArray()
        routes
            .filter { isAllowedEmbyServerUrl(it.url) }
            .distinctBy { it.url }
            .forEach { route -> array.put(JSONObject().put("id", route.id).put("name", route.name).put("url", route.url)) }
        preferences.edit().putString(KEY_ROUTES, array.toString()).apply()
    }

    fun clear() = preferences.edit().remove(KEY_ROUTES).apply()

    fun upsert(routes: List<EmbyRoute>, name: String, rawUrl: String): List<EmbyRoute> {
        val url = normalizeRouteUrl(rawUrl)
        // Matching is by normalized url; a matched route keeps its id, and a blank name keeps its
        // old name.
        val next = if (routes.any { it.url == url }) {
            routes.map { item ->
                if (item.url != url) item else item.copy(name = name.trim().ifBlank { item.name })
            }
        } else {
            // A new route's id is its normalized url.
            routes + EmbyRoute(url, name.trim().ifBlank { defaultEmbyRouteName(url) }, url)
        }
        persist(next)
        return next
    }

    fun edit(routes: List<EmbyRoute>, id: String, name: String, rawUrl: String): List<EmbyRoute> {
        val url = normalizeRouteUrl(rawUrl)
        // Rejects a url already held by a route with another id; an unknown id leaves the list
        // unchanged, though it is still persisted.
        require(routes.none { it.id != id && it.url == url }) { "线路已存在" }
        val next = routes.map { route ->
            if (route.id == id) route.copy(name = name.trim().ifBlank { route.name }, url = url) else route
        }
        persist(next)
        return next
    }

    fun upsertMany(routes: List<EmbyRoute>, name: String, rawUrls: String): List<EmbyRoute> {
        val inputs = splitRouteInputs(rawUrls)
        require(inputs.isNotEmpty()) { "请输入线路域名地址" }
        // Normalize every input before any route is stored.
        val urls = inputs.map { normalizeRouteUrl(it) }
        // With several urls the name is cleared, so new routes get default names and existing ones
        // keep theirs.
        val routeName = if (urls.size > 1) "" else name
        var next = routes
        // Each upsert persists, so n urls cause n writes.
        urls.forEach { next = upsert(next, routeName, it) }
        return next
    }

    private companion object {
        @Deprecated("Legacy Emby route helper retained for invariant tests.")
        const val KEY_ROUTES = "emby_routes"
    }
}
