/*
 * Overlays a directory identity record and optional artwork onto an EmbyMediaItem and returns the
 * updated copy. With no identity or no usable work id, the item comes back unchanged. An
 * "unresolved" kind only tags the directory fields. Otherwise title, type, overview, poster,
 * seasons and directory metadata are merged in, but episodes keep their own name, overview and
 * poster. A poster URL is either built with imageUrl for Emby-sourced art or taken directly only
 * after directoryPosterUrl accepts it.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.net.URI
import org.json.JSONObject

internal fun EmbyApi.directoryPresentation(
    item: EmbyMediaItem,
    identity: JSONObject?,
    artwork: JSONObject?,
    session: EmbySession
): EmbyMediaItem {
    if (identity == null) return item
    val workId =
        identity.optString("workID").ifBlank { identity.optString("id") }
    val kind = identity.optString("kind")
    if (workId.isBlank()) return item
    if (kind == "unresolved") {
        return item.copy(
            directoryWorkID = workId,
            directoryContentVersion = identity.optString("contentVersion"),
            directoryKind = kind,
        )
    }
    val presentation = identity.optJSONObject("presentation")
    // A poster inside the presentation block takes precedence over the separately supplied artwork
    // object.
    val selectedPoster = presentation?.optJSONObject("poster") ?: artwork
    val posterUrl = selectedPoster?.let {
        when {
            // Emby-sourced art needs a non-blank itemID and is rebuilt through imageUrl, passing
            // the tag even when it is empty.
            it.optString("source") == "emby" &&
                it.optString("itemID").isNotBlank() ->
                    imageUrl(
                        session,
                        it.getString("itemID"),
                        it.optString("tag")
                    )
            // Any other poster is kept only if its url passes the host check. Otherwise the result
            // is null, which orEmpty turns into "" so the item's poster stays.
            directoryPosterUrl(it.optString("url")) ->
                it.optString("url")
            else -> null
        }
    }.orEmpty()
    val identifiedTitle = identity.optString("title")
    // Checking has() separates a missing overview, which keeps the item's text, from a present but
    // empty one, which clears it.
    val remoteOverview = presentation?.takeIf { it.has("overview") }
        ?.optString("overview")
    val episode = item.type.equals("Episode", ignoreCase = true)
    // Positive season numbers are deduplicated and sorted, so [2, 0, 1, 2] becomes [1, 2]; a
    // missing array leaves this null.
    val seasons =
        identity.optJSONArray("seasonNumbers")?.let { array ->
            (0 until array.length()).map(array::getInt)
        }?.filter { it > 0 }?.distinct()?.sorted()
    // The type is promoted to Movie only when the directory says movie and the item is not itself
    // an episode.
    val movie = kind == "movie" && !episode
    return item.copy(
        name = if (episode) item.name else identifiedTitle.ifBlank { item.name },
        type = if (movie) "Movie" else item.type,
        overview = if (episode || remoteOverview == null) {
            item.overview
        } else {
            remoteOverview
        },
        posterUrl = if (episode || posterUrl.isBlank()) {
            item.posterUrl
        } else {
            posterUrl
        },
        directoryWorkID = workId,
        directoryContentVersion = identity.optString("contentVersion"),
        directoryReadModelVersion = identity.optInt("readModelVersion"),
        directoryRevision = identity.optString("revision"),
        directoryCanonicalWorkID = identity.optString("canonicalWorkID")
            .ifBlank { workId },
        directoryClassificationLocked = identity.optJSONObject("classification")
            ?.optBoolean("locked") == true,
        directoryDisplayLibraryID = identity.optString("displayLibraryID"),
        directoryKind = kind,
        seriesId = workId,
        catalogSeasonNumbers = when {
            // Movies drop all seasons. An array of only zeros or negatives still yields an empty
            // list, and only an absent array keeps the item's own list.
            kind == "movie" -> emptyList()
            seasons != null -> seasons
            else -> item.catalogSeasonNumbers
        },
    )
}

// Accepts only credential-free HTTPS poster URLs from known artwork hosts.
private fun directoryPosterUrl(value: String): Boolean {
    // Parse errors from URI are caught and count as rejection.
    return runCatching {
        val url = URI(value)
        if (
            url.scheme != "https" ||
                url.userInfo != null ||
                url.port != -1
        ) {
            return false
        }
        val host = url.host
        // Because && binds tighter than ||, the empty query and fragment rule applies only to the
        // last host, which also needs a 64-hex-digit path.
        val approved =
            host == "image.tmdb.org" && url.path.startsWith("/t/p/") ||
                host == "img.hdsky.me" ||
                host?.endsWith(".doubanio.com") == true ||
                host == "artwork.example" &&
                    url.path.matches(
                        Regex("^/api/portal/media-artwork/[a-f0-9]{64}$")
                    ) &&
                    url.rawQuery == null &&
                    url.rawFragment == null
        // Hosts that passed are still rejected if the query carries a credential-like parameter,
        // matched case-insensitively at the start or after an &.
        approved && url.rawQuery?.contains(
            Regex("(?i)(^|&)(api_key|token|access_token|password)=")
        ) != true
    }.getOrDefault(false)
}
