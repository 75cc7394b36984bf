package de.brasatra.hdsky.data

import java.net.URI

// Only Douban image shards under /view/photo/ get the Douban movie site as referer; anything else gets none.
fun publicPosterReferer(value: String): String? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    if (uri.scheme != "https" ||
        uri.userInfo != null ||
        uri.port != -1 ||
        uri.host?.matches(Regex("img[0-9]+\\.doubanio\\.com")) != true ||
        !uri.path.startsWith("/view/photo/") ||
        uri.rawQuery != null ||
        uri.rawFragment != null
    ) {
        return null
    }
    return "https://movie.douban.com/"
}
