/*
 * Extension calls on PortalApi that upload an Emby configuration to the portal and read the stored
 * backup back.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

suspend fun PortalApi.backupEmbyConfig(config: EmbyCloudConfig): Long {
    val body = JSONObject().put("config", config.toJson())
    val root = post("/api/portal/emby-config/backup", body)
    return root.optLong("updatedAtMs", 0L)
}

suspend fun PortalApi.downloadEmbyConfig(): EmbyCloudBackup {
    val root = get("/api/portal/emby-config") as JSONObject
    // A missing hasConfig counts as false and leaves config null; a missing updatedAtMs reads as
    // 0.
    val hasConfig = root.optBoolean("hasConfig", false)
    return EmbyCloudBackup(
        hasConfig = hasConfig,
        config = if (hasConfig) root.optJSONObject("config").parseEmbyCloudConfig() else null,
        updatedAtMs = root.optLong("updatedAtMs", 0L)
    )
}
