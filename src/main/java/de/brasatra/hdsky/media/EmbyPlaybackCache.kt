/*
 * Keeps one process-wide media3 disk cache for streamed episodes and lets playback read through
 * it, query it, trim it and fill it ahead of time. Every read or write of the cache and of the
 * preload job map happens under one monitor, and the cache is created lazily by the first factory
 * or preload call. Queries made before that return unset or zero answers instead of failing.
 * Preloads run CacheWriter on a coroutine keyed by a caller-chosen string, with at most one active
 * job per key, and cancelling the job also stops the writer.
 */
package de.brasatra.hdsky.media

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.SimpleCache

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object EmbyPlaybackCache {
    /**
     * Guards simpleCache, evictor and preloadJobs together. It is taken again inside
     * startCacheWriter through ensureCache, which works because JVM monitors are reentrant.
     */
    private val lock = Any()
    /**
     * Maps a caller key to its running preload. Entries are removed by the cancel methods or by
     * the job itself when it finishes.
     */
    private val preloadJobs = mutableMapOf<String, Job>()
    private var simpleCache: SimpleCache? = null
    private var evictor: ConfigurableLruCacheEvictor? = null

    /**
     * Each call resizes the shared cache to the given limit before building the factory.
     * FLAG_IGNORE_CACHE_ON_ERROR makes reads fall back to upstream after a cache error.
     */
    fun dataSourceFactory(
        context: Context,
        configuredSizeMb: Int,
        upstream: DataSource.Factory = DefaultDataSource.Factory(context.applicationContext)
    ): DataSource.Factory = CacheDataSource.Factory()
        .setCache(ensureCache(context, configuredSizeMb))
        .setUpstreamDataSourceFactory(upstream)
        .setCacheKeyFactory(EmbyCacheKeyFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    fun cacheKey(sourceUrl: String): String = cacheKeyForUrl(sourceUrl)

    /**
     * Returns the content length stored in the cache metadata for this URL. It returns
     * C.LENGTH_UNSET when the URL is blank or no cache exists yet.
     */
    fun cachedContentLength(sourceUrl: String): Long {
        if (sourceUrl.isBlank()) return C.LENGTH_UNSET.toLong()
        synchronized(lock) {
            val cache = simpleCache ?: return C.LENGTH_UNSET.toLong()
            return ContentMetadata.getContentLength(cache.getContentMetadata(cacheKeyForUrl(sourceUrl)))
        }
    }

    /**
     * Tries sources in order: a positive indexed length, then a positive cached length, then
     * C.LENGTH_UNSET. For example, indexed 0 and cached 0 gives C.LENGTH_UNSET.
     */
    fun knownContentLength(sourceUrl: String, indexedLength: Long = 0): Long =
        indexedLength.takeIf { it > 0 }
            ?: cachedContentLength(sourceUrl).takeIf { it > 0 }
            ?: C.LENGTH_UNSET.toLong()

    fun cachedLength(sourceUrl: String, positionBytes: Long, requestedLength: Long): Long {
        if (sourceUrl.isBlank() || positionBytes < 0 || requestedLength <= 0) return 0
        synchronized(lock) {
            val cache = simpleCache ?: return 0
            // getCachedLength is negative when the position itself is not cached, so the result is
            // clamped to zero.
            return cache.getCachedLength(cacheKeyForUrl(sourceUrl), positionBytes, requestedLength).coerceAtLeast(0)
        }
    }

    /**
     * Caches the first bytes of an episode from offset zero. If a job with the same key is still
     * active, nothing new starts.
     */
    fun preloadNextEpisodeIntro(
        context: Context,
        sourceUrl: String,
        sourceBitrate: Int,
        configuredSizeMb: Int,
        key: String,
        scope: CoroutineScope,
        allowed: () -> Boolean = { true }
    ) {
        if (sourceUrl.isBlank()) return
        startCacheWriter(
            context = context,
            sourceUrl = sourceUrl,
            positionBytes = 0L,
            preloadBytes = nextEpisodePreloadBytes(sourceBitrate, configuredSizeMb),
            configuredSizeMb = configuredSizeMb,
            key = key,
            scope = scope,
            allowed = allowed
        )
    }

    /**
     * Returns the running job, or null when nothing needs caching or a job with this key is
     * already active. onPosition receives the cached end time in milliseconds, not the writer's
     * fraction.
     */
    fun preloadCurrentPlaybackWindow(
        context: Context,
        sourceUrl: String,
        sourceBitrate: Int,
        startPositionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        configuredSizeMb: Int,
        key: String,
        scope: CoroutineScope,
        onPosition: (Long) -> Unit
    ): Job? {
        if (sourceUrl.isBlank()) return null
        // A byte offset from the seek map is used when it exists, and the estimate from duration,
        // size and bitrate otherwise.
        val startPositionBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, startPositionMs)
            ?: playbackPositionBytes(startPositionMs, durationMs, streamBytes, sourceBitrate)
        val preloadBytes = currentPlaybackPreloadBytes(
            sourceBitrate = sourceBitrate,
            startPositionMs = startPositionMs,
            durationMs = durationMs,
            streamBytes = streamBytes,
            configuredSizeMb = configuredSizeMb
        )
        // The window is capped to the bytes left in the stream only when both size and duration
        // are known. For example, a 500 MB stream with a start at 480 MB and a 50 MB window
        // preloads 20 MB.
        val boundedPreloadBytes = if (streamBytes > 0 && durationMs > 0) {
            preloadBytes.coerceAtMost((streamBytes - startPositionBytes).coerceAtLeast(0))
        } else {
            preloadBytes
        }
        if (boundedPreloadBytes <= 0) return null
        return startCacheWriter(
            context = context,
            sourceUrl = sourceUrl,
            positionBytes = startPositionBytes,
            preloadBytes = boundedPreloadBytes,
            configuredSizeMb = configuredSizeMb,
            key = key,
            scope = scope,
            onProgress = {
                onPosition(
                    cachedEndPositionMs(
                        sourceUrl = sourceUrl,
                        startPositionMs = startPositionMs,
                        durationMs = durationMs,
                        streamBytes = streamBytes,
                        sourceBitrate = sourceBitrate
                    )
                )
            }
        )
    }

    /**
     * Time can only be derived from the seek map. Without a mapping, or with nothing cached at the
     * start, the result is startPositionMs. The result is never earlier than the start.
     */
    fun cachedEndPositionMs(
        sourceUrl: String,
        startPositionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        sourceBitrate: Int
    ): Long {
        val startPositionBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, startPositionMs)
            ?: playbackPositionBytes(startPositionMs, durationMs, streamBytes, sourceBitrate)
        val cachedBytes = synchronized(lock) {
            val cache = simpleCache ?: return startPositionMs
            cache.getCachedLength(
                cacheKeyForUrl(sourceUrl),
                startPositionBytes,
                (Long.MAX_VALUE - startPositionBytes).coerceAtLeast(1L)
            )
        }
        // A negative value means the start byte itself is a hole.
        if (cachedBytes <= 0L) return startPositionMs
        val endPositionMs = EmbyMediaSeekMapRegistry.timeMs(sourceUrl, startPositionBytes + cachedBytes)
            ?: return startPositionMs
        return endPositionMs.coerceAtLeast(startPositionMs)
    }

    /**
     * Frees cache space behind the play position. It is skipped at position zero or when the byte
     * offset resolves to zero or less.
     */
    fun releasePlayedCache(
        sourceUrl: String,
        positionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        sourceBitrate: Int
    ) {
        if (sourceUrl.isBlank() || positionMs <= 0) return
        val endBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, positionMs)
            ?: playbackPositionBytes(positionMs, durationMs, streamBytes, sourceBitrate)
        if (endBytes <= 0) return
        val key = cacheKeyForUrl(sourceUrl)
        synchronized(lock) {
            val cache = simpleCache ?: return
            // The spans are listed before any are removed. A span is dropped only if it lies
            // wholly between 4 MiB and endBytes. With endBytes at 10 MiB, a span from 4 to 6 MiB
            // goes, while spans from 0 to 2 MiB and from 9 to 11 MiB stay.
            cache.getCachedSpans(key)
                .toList()
                .filter { span ->
                    val spanEndExclusive = span.position + span.length
                    // Spans in the first 4 MiB are kept.
                    span.position >= 4L * 1024 * 1024 && spanEndExclusive <= endBytes
                }
                .forEach { span ->
                    cache.removeSpan(span)
                }
        }
    }

    /**
     * True only when roughly the next second of playback, at least 64 KiB when estimated, is
     * cached without a gap from the start offset.
     */
    fun isPlaybackRangeCached(
        sourceUrl: String,
        positionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        sourceBitrate: Int
    ): Boolean {
        if (sourceUrl.isBlank()) return false
        val startBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, positionMs)
            ?: playbackPositionBytes(positionMs, durationMs, streamBytes, sourceBitrate)
        // The window is the remaining time capped at one second. For example, 400 ms remain at
        // 59,600 of 60,000 ms. When zero or negative time remains, as with an unknown duration,
        // one second is used.
        val lengthMs = (durationMs - positionMs).coerceIn(0, 1_000L).takeIf { it > 0 } ?: 1_000L
        val mappedEndBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, positionMs + lengthMs)
        val mappedLength = mappedEndBytes?.let { it - startBytes }?.takeIf { it > 0 }
        // The 64 KiB floor applies only to the estimates, not to a length taken from the seek map.
        val length = mappedLength ?: when {
            // Proportional estimate. For example, a 1 GB stream of 3,600,000 ms gives about 298 KB
            // per 1,000 ms.
            streamBytes > 0 && durationMs > 0 -> streamBytes * lengthMs / durationMs
            // Bits per second times milliseconds divided by 8,000 gives bytes. For example,
            // 8,000,000 bps over 1,000 ms gives 1,000,000 bytes.
            sourceBitrate > 0 -> sourceBitrate * lengthMs / 8_000
            else -> 64 * 1024L
        }.coerceAtLeast(64 * 1024L)
        synchronized(lock) {
            val cache = simpleCache ?: return false
            val cachedLength = cache.getCachedLength(cacheKeyForUrl(sourceUrl), startBytes, length)
            return cachedLength >= length
        }
    }

    fun cancelPreloads() {
        synchronized(lock) {
            preloadJobs.values.forEach { it.cancel() }
            preloadJobs.clear()
        }
    }

    fun cancelPreload(key: String) {
        synchronized(lock) {
            preloadJobs.remove(key)?.cancel()
        }
    }

    /**
     * The filter builds a separate list of keys first, so removals don't change the key set while
     * it is being traversed.
     */
    fun cancelPreloads(prefix: String) {
        synchronized(lock) {
            preloadJobs.keys
                .filter { it.startsWith(prefix) }
                .forEach { preloadJobs.remove(it)?.cancel() }
        }
    }

    /**
     * Only the first call creates the cache, so its context sets the directory. Later calls only
     * change the evictor limit, which keeps a single SimpleCache on this directory, as media3
     * requires.
     */
    private fun ensureCache(context: Context, configuredSizeMb: Int): Cache {
        val maxBytes = normalizePlaybackCacheSizeMb(configuredSizeMb) * 1024L * 1024L
        synchronized(lock) {
            val cache = simpleCache
            val currentEvictor = evictor
            if (cache != null && currentEvictor != null) {
                currentEvictor.updateMaxBytes(cache, maxBytes)
                return cache
            }
            val newEvictor = ConfigurableLruCacheEvictor(maxBytes)
            val newCache = SimpleCache(
                File(context.applicationContext.cacheDir, "emby_playback_cache_v1"),
                newEvictor,
                StandaloneDatabaseProvider(context.applicationContext)
            )
            evictor = newEvictor
            simpleCache = newCache
            return newCache
        }
    }

    /**
     * All setup runs under the lock, so the active check, the creation and the registration of a
     * job under a key cannot interleave with another call. It returns null if the key is busy or
     * the data source cannot be built.
     */
    private fun startCacheWriter(
        context: Context,
        sourceUrl: String,
        positionBytes: Long,
        preloadBytes: Long,
        configuredSizeMb: Int,
        key: String,
        scope: CoroutineScope,
        allowed: () -> Boolean = { true },
        onProgress: ((Float) -> Unit)? = null
    ): Job? {
        synchronized(lock) {
            if (preloadJobs[key]?.isActive == true) return null
            val dataSource = runCatching {
                CacheDataSource.Factory()
                    .setCache(ensureCache(context, configuredSizeMb))
                    .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context.applicationContext))
                    .setCacheKeyFactory(EmbyCacheKeyFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    .createDataSource()
            }.getOrNull() ?: return null
            // Throttles progress to one report per 250 ms, except on completion, and delivers the
            // fraction on the main thread.
            val progressListener = onProgress?.let { callback ->
                val mainHandler = Handler(Looper.getMainLooper())
                object : CacheWriter.ProgressListener {
                    // Starting at zero means the first progress event is always reported.
                    private var lastReportedAt = 0L
                    override fun onProgress(requestLength: Long, bytesCached: Long, newBytesCached: Long) {
                        val now = System.currentTimeMillis()
                        if (bytesCached < requestLength && now - lastReportedAt < 250L) return
                        lastReportedAt = now
                        // An unknown request length, such as a negative one, is reported as zero
                        // progress.
                        val progress = if (requestLength > 0) {
                            (bytesCached.toDouble() / requestLength).toFloat().coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                        mainHandler.post { callback(progress) }
                    }
                }
            }
            val spec = DataSpec.Builder()
                .setUri(Uri.parse(sourceUrl))
                .setKey(cacheKeyForUrl(sourceUrl))
                .setPosition(positionBytes)
                .setLength(preloadBytes)
                .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                .build()
            // The listener and the finally block both need the job, which exists only after
            // launch, hence lateinit together with a lazy start.
            lateinit var writerJob: Job
            val writer = CacheWriter(
                dataSource,
                spec,
                ByteArray(128 * 1024),
                CacheWriter.ProgressListener { requestLength, bytesCached, newBytesCached ->
                    if (!allowed()) throw IOException("Current episode has priority")
                    if (!writerJob.isActive) throw IOException("Preload cancelled")
                    progressListener?.onProgress(requestLength, bytesCached, newBytesCached)
                }
            )
            // CoroutineStart.LAZY keeps the body from running before writerJob is assigned and
            // stored in preloadJobs.
            writerJob = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                try {
                    writer.cache()
                } catch (ignored: Exception) {
                    // Preload was aborted or failed; playback reads from the network instead.
                } finally {
                    runCatching { dataSource.close() }
                    synchronized(lock) {
                        // The identity check stops a finished old job from removing a newer job
                        // that was registered under the same key after a cancel.
                        if (preloadJobs[key] === writerJob) preloadJobs.remove(key)
                    }
                }
            }
            preloadJobs[key] = writerJob
            // Cancelling the coroutine does not by itself interrupt the blocking writer, so
            // completion also cancels the CacheWriter.
            writerJob.invokeOnCompletion { writer.cancel() }
            writerJob.start()
            return writerJob
        }
    }
}
