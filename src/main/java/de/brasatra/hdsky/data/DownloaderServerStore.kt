/*
 * Keeps the configured downloader servers as one JSON array string under a single key in a private
 * SharedPreferences file. save turns each server into one JSON object, and load turns those
 * objects back into servers. On load, stored text or entries that cannot be read are dropped, so
 * one bad entry does not fail the rest.
 */
package de.brasatra.hdsky.data

import android.content.Context
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import org.json.JSONArray
import org.json.JSONObject

/** The downloader servers configured on this device (configuration only, no live state). */
class DownloaderServerStore(context: Context) {
    /**
     * Takes the application context so that a store kept alive longer does not hold on to the
     * context passed in.
     */
    private val preferences = context.applicationContext.getSharedPreferences("downloader_servers", Context.MODE_PRIVATE)

    fun load(): List<DownloaderServer> {
        // A missing key reads as "[]", and unparsable text falls back to an empty array, so load
        // never throws for bad stored data.
        val array = runCatching { JSONArray(preferences.getString(KEY_SERVERS, "[]")) }.getOrDefault(JSONArray())
        // Elements that are not objects become null and are filtered out; each remaining entry is
        // skipped through return@mapNotNull null when its kind is not a DownloaderKind name or its
        // id is blank.
        return List(array.length()) { array.optJSONObject(it) }.filterNotNull().mapNotNull { item ->
            val kind = runCatching { DownloaderKind.valueOf(item.optString("kind")) }.getOrNull() ?: return@mapNotNull null
            // Missing strings become "" and missing booleans become false, while a missing or
            // blank group becomes "default".
            DownloaderServer(
                id = item.optString("id").ifBlank { return@mapNotNull null },
                kind = kind,
                name = item.optString("name"),
                url = item.optString("url"),
                username = item.optString("username"),
                password = item.optString("password"),
                apiToken = item.optString("apiToken"),
                ignoreSsl = item.optBoolean("ignoreSsl"),
                group = item.optString("group", "default").ifBlank { "default" },
                hideUrl = item.optBoolean("hideUrl"),
                isDefault = item.optBoolean("isDefault"),
            )
        }
    }

    /**
     * The given list replaces the stored one completely, so callers must pass every server, not
     * only the changed ones.
     */
    fun save(servers: List<DownloaderServer>) {
        val array = JSONArray()
        servers.forEach { server ->
            array.put(
                JSONObject().put("id", server.id).put("kind", server.kind.name).put("name", server.name)
                    .put("url", server.url).put("username", server.username).put("password", server.password)
                    .put("apiToken", server.apiToken).put("ignoreSsl", server.ignoreSsl).put("group", server.group)
                    .put("hideUrl", server.hideUrl).put("isDefault", server.isDefault)
            )
        }
        preferences.edit().putString(KEY_SERVERS, array.toString()).apply()
    }

    private companion object {
        const val KEY_SERVERS = "servers"
    }
}
