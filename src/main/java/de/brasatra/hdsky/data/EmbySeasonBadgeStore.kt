/*
 * Counts the distinct positive season numbers of Emby items for badges. It merges numbers already
 * on the item and its raw versions with per-version lists cached in SharedPreferences as JSON that
 * carries an expiry time. record writes these lists from seasons that are already loaded. count
 * reads them and starts lazy fetches for uncached series variants, with at most 16 pending and two
 * running at once, and callers asking for the same key share one Deferred. While playback is
 * active, count falls back to cachedCount and does no network work.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import android.content.Context
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes the item's catalog numbers and, for each raw version, its catalog numbers and the season
 * of its classified episode; values of zero or below are dropped.
 */
internal fun knownMediaSeasonNumbers(item: EmbyMediaItem): Set<Int> = (
    item.catalogSeasonNumbers + rawMediaVersions(item).mapNotNull {
        it.catalogSeasonNumbers + listOfNotNull(classifiedEpisode(it)?.season)
    }.flatten()
).filter { it > 0 }.toSet()


internal class EmbySeasonBadgeStore(
    context: Context,
    private val fetchSeasons: (suspend (EmbySession, String) -> List<Int>?)? = null,
    private val sessionProvider: (() -> EmbySession?)? = null,
    namespace: String = "emby_season_badges_v1"
) {
    private val sessionStore = EmbySessionStore(context.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE))
    private val preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    private val api = EmbyApi()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val permits = Semaphore(2)
    private val pendingLock = Any()
    // In-flight fetches keyed by cache key, guarded by pendingLock.
    private val pending = mutableMapOf<String, kotlinx.coroutines.Deferred<List<Int>?>>()
    @Volatile private var playbackBlocked = false
    val revision = kotlinx.coroutines.flow.MutableStateFlow(0L)

    // Setting true cancels and forgets every pending fetch under the same lock that count uses to
    // register fetches, so none can slip in between.
    fun playbackActive(value: Boolean) { synchronized(pendingLock) { playbackBlocked = value; if (value) { pending.values.forEach { it.cancel() }; pending.clear() } } }
    // Hashing server URL, user id and item id keeps entries of different servers or users apart.
    private fun key(session: EmbySession, id: String) = heroHash("${session.serverUrl}|${session.userId}|$id")
    private fun numbersFrom(obj: JSONObject): List<Int> { val array = obj.optJSONArray("numbers") ?: return emptyList(); return List(array.length()) { array.optInt(it) }.filter { it > 0 } }

    suspend fun cachedCount(item: EmbyMediaItem): Int = withContext(Dispatchers.IO) {
        // Items with a directoryWorkID count only their own catalog numbers, e.g. [1, 1, 2, 0]
        // gives 2.
        if (item.directoryWorkID.isNotBlank()) return@withContext item.catalogSeasonNumbers.filter { it > 0 }.distinct().size
        val known = knownMediaSeasonNumbers(item).toMutableSet()
        // Cached entries are read here whether or not they have expired.
        val session = (if (sessionProvider != null) sessionProvider.invoke() else sessionStore.restoreSession()) ?: return@withContext known.size
        (rawMediaVersions(item) + item).distinctBy { it.id }.forEach { version ->
            runCatching { JSONObject(preferences.getString(key(session, version.id), "{}") ?: "{}") }.getOrNull()?.optJSONArray("numbers")?.let { array ->
                repeat(array.length()) { index ->
                    val value = array.optInt(index)
                    if (value > 0) known.add(value)
                }
            }
        }
        known.size
    }

    suspend fun record(session: EmbySession, item: EmbyMediaItem, versions: List<EmbyMediaItem>, seasons: List<EmbySeason>) = withContext(Dispatchers.IO) {
        val editor = preferences.edit()
        (versions + item + rawMediaVersions(item)).distinctBy { it.id }.forEach { version ->
            val numbers = seasons.filter { version.id == item.id || it.seriesId == version.id }.map { it.indexNumber }.filter { it > 0 }.distinct().sorted()
            // The item itself takes every given season, and other versions take only seasons whose
            // seriesId is their id. Empty lists are not written, so any older entry is kept.
            if (numbers.isNotEmpty()) editor.putString(key(session, version.id), JSONObject().put("numbers", org.json.JSONArray(numbers)).put("expires", System.currentTimeMillis() + 21_600_000L).toString())
        }
        // A new revision value tells observers that counts may have changed.
        editor.apply(); revision.value = System.nanoTime()
    }

    suspend fun count(item: EmbyMediaItem): Int = withContext(Dispatchers.IO) {
        if (item.directoryWorkID.isNotBlank()) return@withContext item.catalogSeasonNumbers.filter { it > 0 }.distinct().size
        val known = knownMediaSeasonNumbers(item).toMutableSet()
        if (playbackBlocked) return@withContext cachedCount(item)
        // Non-series items count 0 even when numbers are known.
        if (!item.type.equals("Series", true)) return@withContext 0
        val session = (if (sessionProvider != null) sessionProvider.invoke() else sessionStore.restoreSession()) ?: return@withContext known.size
        runCatching { JSONObject(preferences.getString(key(session, item.id), "{}") ?: "{}") }.getOrNull()?.optJSONArray("numbers")?.let { array ->
            repeat(array.length()) { index -> val value = array.optInt(index); if (value > 0) known.add(value) }
        }
        (rawMediaVersions(item)).forEach { variant ->
            if (!variant.type.equals("Series", true) || classifiedEpisode(variant) != null || variant.catalogSeasonNumbers.isNotEmpty()) return@forEach
            val cacheKey = heroHash("${session.serverUrl}|${session.userId}|${variant.id}")
            val cached = runCatching { JSONObject(preferences.getString(cacheKey, "{}") ?: "{}") }.getOrNull()
            // A missing expires reads as 0, so the entry counts as stale.
            if ((cached?.optLong("expires") ?: 0L) > System.currentTimeMillis()) { known.addAll(numbersFrom(cached!!)); return@forEach }
            val job = synchronized(pendingLock) {
                // An existing Deferred for the key is reused. A new one is made only while fewer
                // than 16 are pending; otherwise the stale cached numbers are used.
                if (playbackBlocked) null else pending[cacheKey] ?: if (pending.size < 16) {
                    // LAZY start means the fetch runs only once awaited, after the Deferred is
                    // stored in pending.
                    scope.async(start = CoroutineStart.LAZY) {
                        val current = coroutineContext[Job]
                        try {
                            permits.withPermit {
                                if (playbackBlocked) throw CancellationException("Playback has priority")
                                val started = System.currentTimeMillis()
                                // A failure becomes null, but cancellation is rethrown so a cancel
                                // from playbackActive ends the job.
                                val fetched = try { fetchSeasons?.invoke(session, variant.id) ?: api.seasonNumbers(session, variant.id) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
                                coroutineContext.ensureActive()
                                if (playbackBlocked) throw CancellationException("Playback has priority")
                                val numbers = fetched ?: numbersFrom(cached ?: JSONObject())
                                // Fetched numbers are kept for six hours, stale fallbacks only for a minute.
                                val ttl = if (fetched != null) 21_600_000L else 60_000L
                                // Expiry is counted from when the fetch started.
                                preferences.edit().putString(cacheKey, JSONObject().put("numbers", org.json.JSONArray(numbers)).put("expires", started + ttl).toString()).apply()
                                numbers
                            }
                        } finally {
                            // The entry is removed only if it is still this job, so a newer
                            // Deferred registered after a clear is kept.
                            synchronized(pendingLock) { if (pending[cacheKey] === current) pending.remove(cacheKey) }
                        }
                    }.also { pending[cacheKey] = it }
                } else null
            }
            // Awaiting a cancelled job throws CancellationException out of count.
            val result = job?.await() ?: cached?.let { numbersFrom(it) } ?: emptyList()
            known.addAll(result)
        }
        known.size
    }

    companion object {
        @Volatile private var instance: EmbySeasonBadgeStore? = null
        /**
         * Double-checked singleton built on the application context, using the default fetch and
         * the stored session.
         */
        fun shared(context: Context) = instance ?: synchronized(this) { instance ?: EmbySeasonBadgeStore(context.applicationContext).also { instance = it } }
    }
}
