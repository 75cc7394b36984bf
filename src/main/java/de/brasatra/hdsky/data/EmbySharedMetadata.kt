/*
 * Enriches media items with shared metadata from a portal by layering an in-memory map, JSON files
 * on disk and network lookups. enrich returns an unexpired in-memory entry when it has one;
 * otherwise it joins or starts a single lazy lookup per hashed query key. At most 32 lookups may
 * be pending and two may run at once, and each waits while pause or playback is set. resolve
 * checks disk, fetches, stamps localExpiry and stores the result, and apply merges it into a copy
 * of the item. Turning playback on clears memory, cancels pending lookups and limits enrich to
 * cached results.
 */
package de.brasatra.hdsky.data

import android.content.Context
import de.brasatra.hdsky.model.EmbyMediaItem
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

class EmbySharedMetadata(
    context: Context,
    private val fetch: (suspend (String) -> JSONObject)? = null
) {
    private val portal = PortalApi(context.applicationContext)
    private val directory = File(context.applicationContext.filesDir, "shared_media_metadata_v2")
    /**
     * SupervisorJob keeps one failed lookup from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A paused lookup waits while holding its permit, so two paused lookups stall all later ones.
     */
    private val permits = Semaphore(2)
    private val lock = Mutex()
    /**
     * Guarded by lock and keyed by the same hash as memory, so concurrent callers for one query
     * share a single request.
     */
    private val pending = mutableMapOf<String, Deferred<JSONObject?>>()
    private val memory = ConcurrentHashMap<String, JSONObject>()
    private val paused = MutableStateFlow(false)
    private val playback = MutableStateFlow(false)

    fun pause(value: Boolean) {
        paused.value = value
    }

    fun playbackActive(value: Boolean) {
        playback.value = value
        if (value) {
            memory.clear()
            scope.launch {
                lock.withLock {
                    // The map is copied and cleared under the lock, and the jobs are cancelled
                    // after the lock is released.
                    pending.values.toList().also { pending.clear() }
                }.forEach { it.cancel() }
            }
        }
    }

    /**
     * Never starts a lookup and only applies what memory already holds.
     */
    fun cached(item: EmbyMediaItem): EmbyMediaItem {
        if (item.hasDirectoryPoster()) return item
        val query = EmbySharedMetadataQuery.from(item) ?: return item
        return apply(item, memory[query.key.hash()])
    }

    suspend fun enrich(item: EmbyMediaItem, force: Boolean = false): EmbyMediaItem {
        if (playback.value) return cached(item)
        if (!force && item.hasDirectoryPoster()) return item
        if (!force && !item.needsSharedMetadata()) return cached(item)
        val query = EmbySharedMetadataQuery.from(item) ?: return item
        val key = query.key.hash()
        val cachedValue = memory[key]
        if (cachedValue != null && cachedValue.optLong("localExpiry") > System.currentTimeMillis()) {
            return apply(item, cachedValue)
        }
        val request = lock.withLock {
            // LAZY means the lookup does not start until a caller awaits it.
            pending[key] ?: if (pending.size >= 32) null else scope.async(start = CoroutineStart.LAZY) {
                try {
                    permits.withPermit {
                        // Wait until neither a pause nor playback holds back background lookups.
                        combine(paused, playback) { pause, active ->
                            !pause && !active
                        }.first { it }
                        resolve(query, key)
                    }
                } finally {
                    lock.withLock { pending.remove(key) }
                }
            }.also { pending[key] = it }
        } ?: return apply(item, cachedValue)
        val result = try {
            request.await()
        } catch (e: CancellationException) {
            // A lookup cancelled for playback falls back to the cached value; a cancelled caller rethrows.
            currentCoroutineContext().ensureActive()
            null
        } ?: cachedValue
        return apply(item, result)
    }

    private suspend fun resolve(query: EmbySharedMetadataQuery, key: String): JSONObject {
        val file = File(directory, "$key.json")
        // Memory is checked first, and an unreadable or missing file counts as no stored value.
        val stored = memory[key] ?: runCatching { JSONObject(file.readText()) }.getOrNull()
        val now = System.currentTimeMillis()
        if (stored != null && stored.optLong("localExpiry") > now) {
            memory[key] = stored
            return stored
        }
        val cache = try {
            val url = "https://portal.example".toHttpUrl().newBuilder()
                .addPathSegments("api/portal/media-metadata")
                .addQueryParameter("kind", query.kind)
                .addQueryParameter("title", query.title)
                .addQueryParameter("year", query.year.toString())
                .addQueryParameter("tmdb", query.tmdb)
                .addQueryParameter("imdb", query.imdb)
                .build()
            val path = url.encodedPath + "?" + url.encodedQuery
            val fetched = fetch?.invoke(path) ?: portal.get(path)
            // A response without "matched" is treated as matched.
            val matched = fetched.optBoolean("matched", true)
            val lifetime = if (matched) WEEK_MS else FIVE_MINUTES_MS
            // The server's expiresAt can shorten the lifetime but never extend it. For example,
            // with now=0, unmatched gives 300000, and expiresAt=100000 makes localExpiry 100000.
            fetched.apply { put("localExpiry", (now + lifetime).coerceAtMost(optLong("expiresAt", now + lifetime))) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is PortalApiException) EmbyMetadataFeedback.report(e)
            // Keep the previous value and retry later; honour the server's delay on rate limiting.
            val retryDelay = if (e is PortalApiException && e.statusCode == 429) e.retryAfterMs.coerceAtLeast(60_000L) else 60_000L
            // A failed refresh re-stamps the previous entry, or an empty object, so lookups are
            // not retried until the delay passes.
            JSONObject(stored?.toString() ?: "{}").put("localExpiry", now + retryDelay)
        }
        currentCoroutineContext().ensureActive()
        // A result finished after playback started is discarded, so it is not cached while
        // playback is active.
        if (playback.value) throw CancellationException("Playback has priority")
        // Past 2000 entries the whole map is dropped rather than trimmed.
        if (memory.size >= 2_000) memory.clear()
        memory[key] = cache
        runCatching {
            directory.mkdirs()
            // Only the single oldest file is deleted per write, so the count stays close to the
            // limit.
            if ((directory.listFiles()?.size ?: 0) > 2_000) {
                directory.listFiles()?.minByOrNull { it.lastModified() }?.delete()
            }
            // Writing to a temporary file and renaming it keeps readers from seeing a partial
            // file, and any failure is swallowed by runCatching.
            val staged = File(directory, "$key.tmp")
            staged.writeText(cache.toString())
            check(staged.renameTo(file))
        }
        return cache
    }

    /**
     * Both a missing key and the literal text "null" become an empty string.
     */
    private fun JSONObject.text(key: String) = optString(key).takeIf { it != "null" }.orEmpty()
    /**
     * Only portal artwork paths ending in 64 lowercase hex characters are accepted, and they are
     * made absolute against the portal URL.
     */
    private fun JSONObject.image(key: String) = text(key)
        .takeIf { it.matches(Regex("^/api/portal/media-artwork/[a-f0-9]{64}$")) }
        ?.let { ServerSettings.portalUrl.trimEnd('/') + it }
        .orEmpty()

    private fun apply(item: EmbyMediaItem, value: JSONObject?): EmbyMediaItem {
        if (value == null) return item
        val poster = value.image("poster")
        val hasTmdbID = item.directoryWorkID.matches(Regex("^tmdb:(movie|tv):[1-9][0-9]*$"))
        val isTmdbPoster = hasTmdbID && item.posterUrl.startsWith("https://image.tmdb.org/t/p/")
        val backdrop = value.image("backdrop")
        val imageTitle = value.text("title").takeIf {
            item.classifiedEpisode() != null || item.metadataReleaseName()
        }.orEmpty()
        val metadataTitle = imageTitle
        val mergedTitle = if (item.directoryWorkID.isBlank()) {
            metadataTitle.ifBlank { item.name }
        } else item.name
        // A directory poster wins unless it is a TMDB image on an item with a TMDB work ID.
        val mergedPoster = if (item.hasDirectoryPoster() && !isTmdbPoster) item.posterUrl else poster.ifBlank { item.posterUrl }
        return item.copy(
            name = mergedTitle,
            overview = if (item.directoryWorkID.isBlank()) value.text("overview").ifBlank { item.overview } else item.overview,
            posterUrl = mergedPoster,
            backdropUrl = backdrop.ifBlank { item.backdropUrl },
            artworkUrls = listOf(backdrop).plus(item.artworkUrls).filter(String::isNotBlank).distinct()
        )
    }
    /**
     * Yields 64 lowercase hex characters, which are used as the map key and file name.
     */
    private fun String.hash() = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    companion object {
        private const val FIVE_MINUTES_MS = 5L * 60L * 1_000L
        private const val WEEK_MS = 7L * 24L * 60L * 60L * 1_000L
        @Volatile private var instance: EmbySharedMetadata? = null

        /**
         * Double-checked locking on the volatile field creates one instance per process.
         */
        fun shared(context: Context) = instance ?: synchronized(this) {
            instance ?: EmbySharedMetadata(context.applicationContext).also { instance = it }
        }
    }
}
