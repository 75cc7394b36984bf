package de.brasatra.hdsky.data

import android.content.Context
import android.graphics.Bitmap
import coil.memory.MemoryCache
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers which artwork URL was shown for a card or hero, so the next composition asks the
 * shared image memory cache for that URL first instead of walking the candidates again.
 */
object EmbyLoadedArtwork {
    private val chosen = ConcurrentHashMap<String, String>()

    /** Memory cache key of one URL; full-size hero images and posters are cached apart. */
    fun key(url: String, fullSize: Boolean): String = if (fullSize) "$url#full" else "$url#poster"

    fun loaded(key: String, url: String) {
        chosen[key] = url
    }

    fun selected(key: String): String? = chosen[key]

    /** The decoded image of url while it is still in the memory cache of HDSkyImageCache. */
    fun bitmap(context: Context, url: String, fullSize: Boolean): Bitmap? =
        HDSkyImageCache.loader(context).memoryCache?.get(MemoryCache.Key(key(url, fullSize)))?.bitmap
}
