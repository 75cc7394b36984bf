/*
 * Wraps the portal endpoints that store downloader configs in the cloud: fetch, backup, download
 * by id and delete by id. Both read paths pass their response array to parseCloudConfigs, which
 * silently drops invalid entries. toLocalDownloaderServer then turns a cloud config back into a
 * local server entry.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.CloudDownloaderConfig
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

suspend fun PortalApi.fetchCloudDownloaderConfigs(): List<CloudDownloaderConfig> {
    val response = get("/api/portal/downloader-configs")
    return parseCloudConfigs(response.optJSONArray("configs"))
}

suspend fun PortalApi.backupCloudDownloaderConfigs(servers: List<DownloaderServer>) {
    val array = JSONArray()
    // kind is sent as the enum name, which is the form DownloaderKind.valueOf expects when
    // parsing.
    servers.forEach { server ->
        array.put(
            JSONObject().put("kind", server.kind.name).put("name", server.name).put("url", server.url)
                .put("username", server.username).put("password", server.password).put("group", server.group)
                .put("hideUrl", server.hideUrl).put("isDefault", server.isDefault)
        )
    }
    post("/api/portal/downloader-configs/backup", JSONObject().put("servers", array))
}

suspend fun PortalApi.downloadCloudDownloaderConfigs(ids: List<Long>): List<CloudDownloaderConfig> {
    // The ids go out as a JSON array, and the matching configs come back under "servers", not
    // "configs".
    val response = post("/api/portal/downloader-configs/download", JSONObject().put("ids", JSONArray(ids)))
    return parseCloudConfigs(response.optJSONArray("servers"))
}

suspend fun PortalApi.deleteCloudDownloaderConfigs(ids: List<Long>) {
    post("/api/portal/downloader-configs/delete", JSONObject().put("ids", JSONArray(ids)))
}

private fun parseCloudConfigs(array: JSONArray?): List<CloudDownloaderConfig> {
    if (array == null) return emptyList()
    return List(array.length()) { array.optJSONObject(it) }.filterNotNull().mapNotNull { item ->
        val kind = runCatching { DownloaderKind.valueOf(item.optString("kind")) }.getOrNull() ?: return@mapNotNull null
        val id = item.optLong("id", 0L)
        val name = item.optString("name").trim()
        val url = item.optString("url").trim()
        // A missing id defaults to 0, so such entries are dropped along with those that have a
        // blank name or url.
        if (id <= 0L || name.isBlank() || url.isBlank()) return@mapNotNull null
        CloudDownloaderConfig(
            id = id,
            kind = kind,
            name = name,
            url = url,
            username = item.optString("username"),
            password = item.optString("password"),
            group = item.optString("group", "default").ifBlank { "default" },
            hideUrl = item.optBoolean("hideUrl"),
            isDefault = item.optBoolean("isDefault")
        )
    }
}

/**
 * The default id is a fresh random UUID on each call, so callers updating an existing local server
 * should pass its id to avoid creating a duplicate.
 */
fun CloudDownloaderConfig.toLocalDownloaderServer(
    existingId: String = UUID.randomUUID().toString()
): DownloaderServer = DownloaderServer(
    id = existingId, kind = kind, name = name, url = normalizeDownloaderUrl(url), username = username,
    password = password, group = group, hideUrl = hideUrl, isDefault = isDefault
)
