package de.brasatra.hdsky.media

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.extractor.SeekMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Cache sizes run from 256 MB to 4 GB in 64 MB steps. */
fun normalizePlaybackCacheSizeMb(value: Int): Int = (value.coerceIn(256, 4096) / 64) * 64

/**
 * The cache key drops the per-session query values (token, play session), so the same stream
 * keeps its cached bytes across play sessions.
 */
fun cacheKeyForUrl(url: String): String {
    val parsed = url.toHttpUrlOrNull() ?: return url
    return parsed.newBuilder()
        .removeAllQueryParameters("api_key")
        .removeAllQueryParameters("PlaySessionId")
        .build()
        .toString()
}

/** Byte offset of a playback position, from the stream size or else the bitrate; 0 when neither is known. */
fun playbackPositionBytes(positionMs: Long, durationMs: Long, streamBytes: Long, sourceBitrate: Int): Long {
    if (positionMs <= 0L) return 0L
    return when {
        streamBytes > 0L && durationMs > 0L ->
            (streamBytes.toDouble() * positionMs / durationMs).toLong().coerceIn(0L, streamBytes)
        sourceBitrate > 0 -> sourceBitrate.toLong() * positionMs / 8_000L
        else -> 0L
    }
}

private fun bytesForMs(lengthMs: Long, durationMs: Long, streamBytes: Long, sourceBitrate: Int): Long = when {
    streamBytes > 0L && durationMs > 0L -> (streamBytes.toDouble() * lengthMs / durationMs).toLong()
    sourceBitrate > 0 -> sourceBitrate.toLong() * lengthMs / 8_000L
    else -> 0L
}

/** About two minutes ahead of the position (32 MB when the rate is unknown), at most a quarter of the cache. */
fun currentPlaybackPreloadBytes(
    sourceBitrate: Int,
    startPositionMs: Long,
    durationMs: Long,
    streamBytes: Long,
    configuredSizeMb: Int,
): Long {
    val cap = normalizePlaybackCacheSizeMb(configuredSizeMb) * 1024L * 1024L / 4
    val wanted = bytesForMs(120_000L, durationMs, streamBytes, sourceBitrate)
        .takeIf { it > 0L } ?: (32L * 1024 * 1024)
    val remaining = if (durationMs > 0L && startPositionMs >= durationMs) 0L else wanted
    return remaining.coerceAtMost(cap)
}

/** The first 30 s of the next episode (16 MB when the rate is unknown), at most an eighth of the cache. */
fun nextEpisodePreloadBytes(sourceBitrate: Int, configuredSizeMb: Int): Long {
    val cap = normalizePlaybackCacheSizeMb(configuredSizeMb) * 1024L * 1024L / 8
    val wanted = if (sourceBitrate > 0) sourceBitrate.toLong() * 30_000L / 8_000L else 16L * 1024 * 1024
    return wanted.coerceAtMost(cap)
}

@OptIn(UnstableApi::class)
object EmbyCacheKeyFactory : CacheKeyFactory {
    override fun buildCacheKey(dataSpec: DataSpec): String =
        dataSpec.key ?: cacheKeyForUrl(dataSpec.uri.toString())
}

/** Least-recently-used eviction whose byte limit can change while the cache is open. */
@OptIn(UnstableApi::class)
class ConfigurableLruCacheEvictor(private var maxBytes: Long) : CacheEvictor {
    private val spans = TreeSet<CacheSpan> { a, b ->
        val byTime = a.lastTouchTimestamp.compareTo(b.lastTouchTimestamp)
        if (byTime != 0) byTime else a.compareTo(b)
    }
    private var currentSize = 0L

    fun updateMaxBytes(cache: Cache, bytes: Long) {
        synchronized(cache) {
            synchronized(this) {
                maxBytes = bytes
                evict(cache, 0L)
            }
        }
    }

    override fun requiresCacheSpanTouches(): Boolean = true

    override fun onCacheInitialized() = Unit

    @Synchronized
    override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
        if (length != androidx.media3.common.C.LENGTH_UNSET.toLong()) evict(cache, length)
    }

    @Synchronized
    override fun onSpanAdded(cache: Cache, span: CacheSpan) {
        spans.add(span)
        currentSize += span.length
        evict(cache, 0L)
    }

    @Synchronized
    override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
        spans.remove(span)
        currentSize -= span.length
    }

    @Synchronized
    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
        onSpanRemoved(cache, oldSpan)
        onSpanAdded(cache, newSpan)
    }

    private fun evict(cache: Cache, requiredSpace: Long) {
        while (currentSize + requiredSpace > maxBytes && spans.isNotEmpty()) {
            cache.removeSpan(spans.first())
        }
    }
}

/** Seek maps that extractors found, per stream, to turn times into byte offsets and back. */
@OptIn(UnstableApi::class)
object EmbyMediaSeekMapRegistry {
    private val maps = ConcurrentHashMap<String, SeekMap>()

    fun update(url: String, seekMap: SeekMap) {
        if (seekMap.isSeekable) maps[cacheKeyForUrl(url)] = seekMap
    }

    fun bytePosition(url: String, positionMs: Long): Long? {
        val map = maps[cacheKeyForUrl(url)] ?: return null
        return map.getSeekPoints(positionMs.coerceAtLeast(0L) * 1_000L).first.position
    }

    fun timeMs(url: String, bytes: Long): Long? {
        val map = maps[cacheKeyForUrl(url)] ?: return null
        val durationUs = map.durationUs.takeIf { it > 0L } ?: return null
        // Seek points grow with time, so the time of a byte offset is found by halving.
        var low = 0L
        var high = durationUs
        while (high - low > 1_000L) {
            val middle = (low + high) / 2
            if (map.getSeekPoints(middle).first.position <= bytes) low = middle else high = middle
        }
        return low / 1_000L
    }
}
