package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Emby login kept in the portal per HDSky account (/api/portal/emby-config). The password is
 * only present right after the user typed it.
 */
data class EmbyCloudConfig(
    val serverUrl: String,
    val routes: List<EmbyRoute> = emptyList(),
    val accessToken: String = "",
    val userId: String = "",
    val userName: String = "",
    val username: String = "",
    val password: String = "",
    val serverId: String = "",
    val serverName: String = "",
    val serverVersion: String = "",
) {
    fun withPassword(value: String): EmbyCloudConfig = if (value.isBlank()) this else copy(password = value)

    fun toJson(): JSONObject = JSONObject()
        .put("serverUrl", serverUrl)
        .put("routes", JSONArray(routes.map { JSONObject().put("id", it.id).put("name", it.name).put("url", it.url) }))
        .put("accessToken", accessToken)
        .put("userId", userId)
        .put("userName", userName)
        .put("username", username)
        .apply { if (password.isNotBlank()) put("password", password) }
        .put("serverId", serverId)
        .put("serverName", serverName)
        .put("serverVersion", serverVersion)
}

data class EmbyCloudBackup(
    val hasConfig: Boolean,
    val config: EmbyCloudConfig?,
    val updatedAtMs: Long,
)

/** usedPassword: the session came from a password login, not from the stored token. */
data class EmbyCloudSessionResult(
    val session: EmbySession,
    val usedPassword: Boolean,
)

/** Null when there is no object or no server URL in it. */
fun JSONObject?.parseEmbyCloudConfig(): EmbyCloudConfig? {
    val root = this ?: return null
    val serverUrl = root.optString("serverUrl")
    if (serverUrl.isBlank()) return null
    return EmbyCloudConfig(
        serverUrl = serverUrl,
        routes = objects(root.optJSONArray("routes")).mapNotNull { route ->
            val url = route.optString("url")
            if (url.isBlank()) null else EmbyRoute(route.optString("id", url), route.optString("name").ifBlank { defaultEmbyRouteName(url) }, url)
        },
        accessToken = root.optString("accessToken"),
        userId = root.optString("userId"),
        userName = root.optString("userName"),
        username = root.optString("username"),
        password = root.optString("password"),
        serverId = root.optString("serverId"),
        serverName = root.optString("serverName"),
        serverVersion = root.optString("serverVersion"),
    )
}

/** Restore when this device has no Emby login of its own but the account has one. */
fun shouldRestoreEmbyCloud(hasLocal: Boolean, hasCloud: Boolean): Boolean = !hasLocal && hasCloud

/** Back up a working local login when the account has none yet. */
fun shouldAutoBackupEmbyCloud(hasLocal: Boolean, localValid: Boolean, hasCloud: Boolean): Boolean =
    hasLocal && localValid && !hasCloud
