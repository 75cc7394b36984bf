/*
 * Backs up, downloads and clears the site cookie stored by the portal, each carrying the server's
 * updatedAtMs timestamp.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.HDSkyCookieCloud

import org.json.JSONObject

suspend fun PortalApi.backupHDSkyCookie(cookie: String): Long {
    val payload = JSONObject().put("cookie", cookie)
    // A response without updatedAtMs yields 0, as clearHDSkyCookie also does.
    return post("/api/portal/site-cookie/backup", payload).optLong("updatedAtMs", 0L)
}

suspend fun PortalApi.downloadHDSkyCookie(): HDSkyCookieCloud {
    val payload = get("/api/portal/site-cookie")
    return HDSkyCookieCloud(
        hasCookie = payload.optBoolean("hasCookie", false),
        cookie = payload.optString("cookie", ""),
        updatedAtMs = payload.optLong("updatedAtMs", 0L),
    )
}

suspend fun PortalApi.clearHDSkyCookie(): Long {
    return delete("/api/portal/site-cookie").optLong("updatedAtMs", 0L)
}
