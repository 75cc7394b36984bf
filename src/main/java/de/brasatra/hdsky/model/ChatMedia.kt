/*
 * Recognises chat text that consists only of a sticker marker, an uploaded-image marker or a GIF
 * link, and turns it into a ChatMedia whose path and marker rebuild the server URL and the text
 * form. Noto emoji URLs map to gif- ids. Other remote URLs pass only when they point to Noto files
 * on raw.githubusercontent.com. The catalog parser emits text in the same forms that
 * parseChatMedia reads back.
 */
package de.brasatra.hdsky.model

import java.net.URI
import org.json.JSONObject

data class ChatMedia(
    val id: String,
    val uploaded: Boolean = false,
    val remoteUrl: String? = null,
) {
    /**
     * Uploaded media uses the file endpoint; stickers and gif- ids use the sticker endpoint.
     */
    val path: String get() = "/api/portal/chat/media/${if (uploaded) "file" else "sticker"}?id=$id"
    val marker: String get() = if (uploaded) "[图片:$id]" else "[贴纸:$id]"
}

fun parseChatMedia(text: String): ChatMedia? {
    Regex("""^\[贴纸:(bqb-[a-f0-9]{16})]$""").matchEntire(text)?.let { return ChatMedia(it.groupValues[1]) }
    Regex("""^\[图片:([a-f0-9]{32})]$""").matchEntire(text)?.let { return ChatMedia(it.groupValues[1], true) }
    // The header and the URL must be separated by exactly one newline, and the URL may not contain
    // whitespace.
    val animatedUrl = Regex("""^\[(?:GIF|贴纸)]\n(https://[^\s]+)$""").matchEntire(text)?.groupValues?.get(1) ?: return null
    notoMediaId(animatedUrl)?.let { return ChatMedia(it) }
    val url = runCatching { URI(animatedUrl) }.getOrNull() ?: return null
    // Only plain https URLs without credentials, port, query, fragment or dot segments are accepted.
    if (url.scheme != "https" || url.rawUserInfo != null || url.port != -1 ||
        url.query != null || url.fragment != null || url.normalize().path != url.path ||
        url.path.split('/').any { it == ".." || it == "." }) return null
    val allowed = url.host == "raw.githubusercontent.com" &&
        url.path.startsWith("/googlefonts/noto-emoji/") &&
        Regex(""".*\.(?:png|gif|webp)$""").matches(url.path)
    return if (allowed) ChatMedia("", remoteUrl = animatedUrl) else null
}

fun notoMediaId(url: String): String? {
    val parsed = runCatching { URI(url) }.getOrNull() ?: return null
    if (parsed.scheme != "https" || parsed.rawUserInfo != null || parsed.port != -1 ||
        parsed.query != null || parsed.fragment != null) return null
    // For example, fonts.gstatic.com/s/e/notoemoji/latest/1f600/512.gif yields gif-1f600, and any
    // other host gives null.
    val id = when (parsed.host) {
        "fonts.gstatic.com" -> Regex("""^/s/e/notoemoji/latest/([a-f0-9]{4,8})/512\.gif$""")
            .matchEntire(parsed.path)?.groupValues?.get(1)
        "raw.githubusercontent.com" -> Regex("""^/googlefonts/noto-emoji/[^/]+/gif/emoji_u([a-f0-9]{4,8})\.gif$""")
            .matchEntire(parsed.path)?.groupValues?.get(1)
        else -> null
    }
    return id?.let { "gif-$it" }
}

fun parseChatMediaCatalog(root: JSONObject): List<ChatMediaItem> {
    // A missing items array throws. Malformed or unrecognised entries are skipped, and for
    // duplicate ids the first entry is kept.
    val items = root.optJSONArray("items") ?: error("素材目录不完整")
    return buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = item.optString("id")
            val type = item.optString("type")
            val url = item.optString("url")
            val text = when {
                type == "sticker" && id.matches(Regex("""bqb-[a-f0-9]{16}""")) -> "[贴纸:$id]"
                // A GIF entry is kept only if its URL maps to the item id once any _fe0f suffix is
                // dropped, so id gif-1f600_fe0f matches a URL that yields gif-1f600.
                type == "gif" && notoMediaId(url) == id.removeSuffix("_fe0f") -> "[GIF]\n$url"
                else -> continue
            }
            add(ChatMediaItem(
                id = id,
                type = type,
                text = text,
                source = item.optString("sourceUrl", url),
                attribution = item.optString("attribution")
            ))
        }
    }.distinctBy { it.id }
}
