/*
 * Keeps one process-wide Coil ImageLoader, built lazily on first use with bounded memory and disk
 * caches and an extra interceptor. prefetch sends item poster and backdrop URLs through that same
 * loader so later loads can be served from its caches, and releaseDecodedArtwork empties only the
 * memory cache.
 */
package de.brasatra.hdsky.data

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import de.brasatra.hdsky.model.EmbyMediaItem

object HDSkyImageCache {
    /**
     * Limits distinct URLs per call, applied after filtering and dedup: 30 items with two images
     * each yield up to 60 URLs, of which only the first 48 are enqueued.
     */
    private const val MAX_PREFETCH_IMAGE_COUNT = 48
    private const val PREFETCH_HEIGHT_PX = 720
    private const val PREFETCH_WIDTH_PX = 480

    /**
     * Volatile so the unlocked read in loader sees a fully built instance published by another
     * thread.
     */
    @Volatile
    private var sharedLoader: ImageLoader? = null

    fun loader(context: Context): ImageLoader {
        sharedLoader?.let { return it }
        return synchronized(this) {
            // This second check under the lock stops two racing callers from each building a
            // loader; return exits loader because synchronized is inline.
            sharedLoader?.let { return it }
            // Built on the application context so the singleton holds no Activity; cache headers
            // are ignored, so images stay cached whatever the server sends.
            ImageLoader.Builder(context.applicationContext)
                .memoryCache {
                    MemoryCache.Builder(context.applicationContext)
                        .maxSizeBytes(32 * 1024 * 1024)
                        .build()
                }
                .components {
                    add(EmbyMissingArtworkInterceptor(context.applicationContext))
                }
                .respectCacheHeaders(false)
                .diskCache { createDiskCache(context) }
                .build()
                .also { sharedLoader = it }
        }
    }

    /**
     * Drops decoded bitmaps only; disk entries remain, and nothing happens if no loader has been
     * built yet.
     */
    fun releaseDecodedArtwork() {
        sharedLoader?.memoryCache?.clear()
    }

    fun prefetch(context: Context, items: Iterable<EmbyMediaItem>) {
        val appContext = context.applicationContext
        val imageLoader = loader(context)
        items.asSequence()
            .flatMap { sequenceOf(it.posterUrl, it.backdropUrl) }
            .filter { url -> url.isPrefetchable() }
            .distinct()
            .take(MAX_PREFETCH_IMAGE_COUNT)
            .forEach { url ->
                imageLoader.enqueue(
                    ImageRequest.Builder(appContext).data(url).size(PREFETCH_WIDTH_PX, PREFETCH_HEIGHT_PX).memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .networkCachePolicy(CachePolicy.ENABLED)
                        .build()
                )
            }
    }

    /** Coil's disk cache in cacheDir/hdsky_images, 256 MiB. */
    private fun createDiskCache(context: Context): DiskCache = DiskCache.Builder()
        .directory(context.applicationContext.cacheDir.resolve("hdsky_images"))
        .maxSizeBytes(256L * 1024 * 1024)
        .build()

    /** Only http(s) URLs are prefetched; blank or local values are skipped. */
    private fun String.isPrefetchable(): Boolean =
        startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
}
