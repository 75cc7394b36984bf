package de.brasatra.hdsky.data

import java.net.URI

// Accept only compact TMDB image paths, so other hosts, query strings and traversal forms are rejected.
fun publicArtworkGateway(value: String): String? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    // A port of -1 means the URI gives no explicit port.
    if (uri.scheme != "https" ||
        uri.host != "image.tmdb.org" ||
        uri.userInfo != null ||
        uri.port != -1 ||
        uri.rawQuery != null
    ) {
        return null
    }

    val size = "^/t/p/(w185|w342|w500|w780|w1280|original)/([a-zA-Z0-9_-]+\\.(?:jpg|png|webp))$"
        .toRegex()
        .matchEntire(uri.path)
        ?.groupValues
        ?: return null
    // "original" is capped at w1280. For example, /t/p/original/abc.jpg maps to
    // .../tmdb/w1280/abc.jpg.
    val requestedSize = size[1].takeUnless { it == "original" } ?: "w1280"
    val token = size[2]
    return "${"https://portal.example".trimEnd('/')}/api/portal/media-assets/tmdb/$requestedSize/$token"
}
