/*
 * Converts a JSON object into a chat torrent notice, or null when torrentId is absent or not
 * positive. Text fields are read as strings, and the poster URL is blanked unless it passes a host
 * and shape check.
 */
package de.brasatra.hdsky.model

import java.net.URI
import java.util.Locale

import org.json.JSONObject

data class ChatTorrentNotice(
    val torrentId: Long,
    val title: String,
    val description: String,
    val category: String,
    val quality: String,
    val sizeText: String,
    val posterUrl: String,
    val promotionText: String,
    val promotionEndsAtMs: Long,
) {
    val detailUrl: String
        get() = "https://hdsky.me/details.php?id=$torrentId&hit=1"
}

fun parseChatTorrentNotice(value: JSONObject?): ChatTorrentNotice? {
    if (value == null || value.optLong("torrentId") <= 0L) return null
    // A missing key or the literal string "null" becomes empty, and longer text is cut to 1,200
    // characters.
    fun text(key: String) = value.optString(key, "").takeIf { it != "null" }.orEmpty().take(1_200)
    val posterUrl = text("posterUrl")
    // Poster URLs are only kept when they are plain HTTPS links to known image hosts.
    val posterUrlIsTrusted = runCatching {
        // A malformed URI throws here, and runCatching turns that into false.
        val uri = URI(posterUrl)
        // Relative or opaque URIs have no host, so they fail every host test.
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        uri.scheme == "https" &&
            uri.userInfo == null &&
            uri.port == -1 &&
            uri.query == null &&
            (
                host == "img.hdsky.me" ||
                    listOf("doubanio.com", "douban.com", "tmdb.org", "themoviedb.org")
                        .any { provider -> host == provider || host.endsWith(".$provider") }
            )
    }.getOrDefault(false)
    return ChatTorrentNotice(
        torrentId = value.optLong("torrentId"),
        title = text("title"),
        description = text("description"),
        category = text("category"),
        quality = text("quality"),
        sizeText = text("sizeText"),
        posterUrl = posterUrl.takeIf { posterUrlIsTrusted }.orEmpty(),
        promotionText = text("promotionText"),
        promotionEndsAtMs = value.optLong("promotionEndsAtMs", 0L),
    )
}
