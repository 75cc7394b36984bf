/*
 * Fetches HDSky list and detail pages through the portal relay, which returns page HTML plus cache
 * metadata. Both fetchers build a query path and share getRelayResult, which rejects an empty body
 * and maps the rest into HDSkySiteResourceRelayResult.
 */
package de.brasatra.hdsky.data

import java.net.URLEncoder

suspend fun PortalApi.fetchHDSkyResourceList(
    query: String,
    categoryId: Int,
    page: Int,
    forceRefresh: Boolean,
): HDSkySiteResourceRelayResult {
    val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")
    val forceFlag = if (forceRefresh) "1" else "0"
    // The query is trimmed before encoding, and values are clamped, so categoryId -3 sends 0 and
    // page 0 sends 1.
    val path = "/api/portal/site-resources/list?query=$encodedQuery&categoryId=${categoryId.coerceAtLeast(0)}&page=${page.coerceAtLeast(1)}&forceRefresh=$forceFlag"
    return getRelayResult(path)
}

suspend fun PortalApi.fetchHDSkyResourceDetail(
    torrentId: Long,
    forceRefresh: Boolean,
): HDSkySiteResourceRelayResult {
    val forceFlag = if (forceRefresh) 1 else 0
    val path = "/api/portal/site-resources/detail?id=$torrentId&forceRefresh=$forceFlag"
    return getRelayResult(path)
}

private suspend fun PortalApi.getRelayResult(path: String): HDSkySiteResourceRelayResult {
    val payload = get(path)
    val html = payload.optString("html", "")
    // A blank html field is raised as PortalApiException with status 502; the cache fields default
    // to false and 0.
    if (html.isBlank()) throw PortalApiException("VPS 资源中转返回为空", 502)
    return HDSkySiteResourceRelayResult(
        html = html,
        fromCache = payload.optBoolean("fromCache", false),
        cacheStale = payload.optBoolean("cacheStale", false),
        cachedAtMs = payload.optLong("cachedAtMs", 0L),
    )
}
