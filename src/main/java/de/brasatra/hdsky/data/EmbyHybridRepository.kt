/*
 * Keeps one session's permission-checked snapshot of a shared media summary, and answers directory
 * detail requests from a local database, a page cache or a remote exchange, in that order. load
 * verifies the account's scope (online with a timeout, or from an offline proof when IO fails) and
 * starts from a stored, seeded or empty summary. refresh then exchanges versions with the portal,
 * pulls changed entries page by page, persists the result and obtains a short-lived summary token
 * that directoryTicket and details depend on. load, refresh and releaseSummaryPayload change state
 * under one mutex and re-check owner after each suspension so a switched account drops stale
 * results. A 401/403 or a changed scope goes through rejectDirectory, which wipes state and calls
 * the rejection handler.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.Log
import de.brasatra.hdsky.data.directory.DirectoryDatabase
import de.brasatra.hdsky.data.directory.DirectoryPageCache
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * When transport is given and returns a non-null object, exchange uses it instead of the portal
 * POST.
 */
class EmbyHybridRepository(
    private val context: Context,
    internal val api: EmbyApi,
    private val transport: (suspend (JSONObject) -> JSONObject?)? = null,
) {
    /**
     * Token, scope, allowed ids and version are taken together from the same snapshot, so details
     * can check item membership against the summary that issued the token.
     */
    data class DirectoryTicket(
        val token: String,
        val scope: HybridScope,
        val allowed: Set<String>,
        val summaryVersion: String,
    )

    /**
     * Serialises load, refresh and releaseSummaryPayload; the getters and active read these fields
     * without it.
     */
    private val mutex = Mutex()
    private val store = EmbyHybridStore(context)
    private val portal = PortalApi(context, resetOnAuthFailure = false)
    /**
     * The session the state belongs to; compared after every await so results from a switched
     * account are discarded.
     */
    private var owner: EmbySession? = null
    /**
     * Incremented only after a successful refresh. A caller that captured 4 and waited behind a
     * refresh that moved it to 5 gets the fresh snapshot without a second exchange, as long as a
     * token is set.
     */
    private var refreshGeneration = 0L
    private var scope: HybridScope? = null
    private var snapshot: HybridSnapshot? = null
    /**
     * Time of the last scope verification; load reuses the snapshot for 600_000 ms after it.
     */
    private var verifiedAt = 0L
    private var token = ""
    /**
     * Time at which the summary token is treated as expired; refresh sets it 270_000 ms ahead.
     */
    private var tokenUntil = 0L
    /**
     * Version last written to the store; refresh saves an unchanged snapshot when this differs
     * from its version.
     */
    private var persistedVersion = ""
    internal val flagParams = mapOf(
        "Recursive" to "true",
        "Fields" to "UserData",
        "EnableUserData" to "true",
        "EnableImages" to "false",
    )

    /**
     * Outcome of the last refresh, persisted through store.checked and restored by load.
     */
    var checkpoint: HybridCheckpoint = HybridCheckpoint()
        private set
    var updating: Boolean = false
        private set
    var checkedAt: Long = 0L
        private set
    /**
     * Called by rejectDirectory after the state has been cleared.
     */
    private var onRejected: (EmbySession) -> Unit = {}
    fun setOnRejected(handler: (EmbySession) -> Unit) { onRejected = handler }
    val summaryVersion: String
        get() = snapshot?.version.orEmpty()
    fun verifiedScope(session: EmbySession): HybridScope? = scope?.takeIf { active(session) }
    fun current(session: EmbySession): HybridSnapshot? = snapshot?.takeIf { active(session) }
    /**
     * Needs both the same session and a loaded snapshot, so it is false while load is still
     * verifying.
     */
    fun active(session: EmbySession): Boolean =
        owner == session && snapshot != null

    /**
     * Collects every media version, across all sections, whose work id equals the item's, with
     * duplicate ids dropped; empty without an owner, with a restricted scope or with a blank work
     * id.
     */
    fun publicMembers(item: EmbyMediaItem): List<EmbyMediaItem> {
        if (owner == null || scope?.unrestricted != true || item.directoryWorkID.isBlank()) return emptyList()
        val sections = snapshot?.sections.orEmpty()
        return sections.flatMap { section -> section.items }.flatMap(::rawMediaVersions)
            .filter { it.directoryWorkID == item.directoryWorkID }
            .distinctBy { it.id }
    }

    fun bindPublicItem(item: EmbyMediaItem): EmbyMediaItem {
        // Only items that have no work id yet are bound against the summary; all others come back
        // unchanged.
        if (item.directoryWorkID.isNotBlank() || owner == null || scope?.unrestricted != true) return item
        val sections = snapshot?.sections.orEmpty()
        return bindDirectoryItem(item, sections.flatMap { section -> section.items })
    }

    /**
     * Leaves checkpoint, updating, persistedVersion and tokenUntil untouched; the blank token
     * alone forces directoryTicket to refresh.
     */
    fun cancel() {
        owner = null
        scope = null
        snapshot = null
        token = ""
        checkedAt = 0L
        verifiedAt = 0L
    }

    suspend fun load(session: EmbySession): HybridSnapshot? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The range 0 until 600_000 also rejects a negative difference after a clock change,
            // which forces a new verification.
            if (active(session) && System.currentTimeMillis() - verifiedAt in 0 until 600_000) return@withLock snapshot
            // Clearing snapshot first makes active false for other readers until verification
            // finishes.
            owner = session; token = ""; snapshot = null
            val verified = try {
                // A timeout becomes a SocketTimeoutException, which is an IOException, so it
                // reaches the offline-proof branch below.
                val online = withTimeoutOrNull(5_000) { api.verifyHybridScope(session) }
                    ?: throw SocketTimeoutException("媒体库权限校验超时")
                // A failed scope save is ignored; the online result is still used.
                runCatching { store.saveScope(online, session) }
                online
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                // Falls back to the store's offline proof for this session; without one the IO
                // error propagates.
                store.offline(session)?.also { Log.i("HDSkyHybrid", "scope=offline-proof") } ?: throw error
            } catch (error: Exception) {
                // Any other verification error discards the stored data for this session.
                store.invalidate(session); throw error
            }
            // A restricted scope or an account switch during verification yields null and clears
            // stored data.
            if (!verified.unrestricted || owner != session) {
                Log.i("HDSkyHybrid", "scope=direct-fallback")
                store.invalidate(session)
                return@withLock null
            }
            Log.i("HDSkyHybrid", "scope=verified roots=${verified.roots.size}")
            scope = verified; verifiedAt = System.currentTimeMillis()
            // Candidates in order: stored summary, seed payload, then an empty summary built from
            // the scope. A parse failure turns into null and falls through to the next one.
            val stored = store.load(verified, session)?.let {
                runCatching { parseHybridSummary(it, verified, api, session) }.getOrNull()
            }
            val initial = stored ?: store.seed()?.let {
                runCatching { parseHybridSummary(it, verified, api, session) }.getOrNull()
            } ?: HybridSnapshot(
                JSONObject().put("schemaVersion", 1).put("serverKey", verified.serverKey)
                    .put("rootIDs", JSONArray(verified.roots.sorted())).put("version", "")
                    .put("updatedAt", 0).put("libraries", JSONArray()).put("entries", JSONArray()),
                emptyList(), emptySet(),
            )
            if (owner != session) return@withLock null
            Log.i("HDSkyHybrid", "summary=loaded entries=${initial.ids.size} version=${initial.version.take(12)}")
            snapshot = initial
            // Stored version; otherwise the seed's version, but only if saving it succeeded;
            // otherwise empty. Example: seed version "v7" whose save throws gives "", so the first
            // successful refresh persists it.
            persistedVersion = stored?.version
                ?: initial.version.takeIf { it.isNotBlank() && runCatching { store.save(initial.root, verified, session) }.isSuccess }
                .orEmpty()
            // Only a stored summary restores a saved checkpoint; a seed or empty start begins
            // fresh.
            checkpoint = if (stored == null) HybridCheckpoint()
            else store.checked(verified, session, initial.version)
            checkedAt = checkpoint.checkedAt
            updating = checkpoint.updating
            return@withLock initial
        }
    }

    /**
     * Drops the "entries" payload from the root to release memory and keeps every other key;
     * refresh later takes entries from the store when it needs them.
     */
    suspend fun releaseSummaryPayload() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = snapshot ?: return@withLock
            val compact = JSONObject()
            for (name in current.root.keys()) if (name != "entries") {
                compact.put(name, current.root.get(name))
            }
            snapshot = current.copy(root = compact)
        }
    }

    suspend fun refresh(session: EmbySession): HybridSnapshot? {
        // Captured before waiting for the mutex; see refreshGeneration.
        val generation = refreshGeneration
        return withContext(Dispatchers.IO) { mutex.withLock { refreshLocked(session, generation) } }
    }

    private suspend fun refreshLocked(session: EmbySession, generation: Long): HybridSnapshot? {
        val previousSnapshot = snapshot ?: return null
        if (owner != session) return null
        val verified = scope ?: return null
        if (generation != refreshGeneration && token.isNotBlank()) return previousSnapshot
        try {
            // Wrapped so that a 401/403 from the portal rejects the directory.
            val response = authorized(session) {
                exchange(JSONObject().put("phase", "summary").put("serverKey", verified.serverKey)
                    .put("knownVersion", previousSnapshot.version))
            }
            if (owner != session) return null
            // The response must match the verified scope; on a mismatch the state is wiped and a
            // 403 is thrown.
            if (!verified.permits(response)) {
                rejectDirectory(session)
                throw EmbyApiException("摘要权限范围已变化", 403)
            }
            if (!response.optBoolean("available")) throw IOException("共享摘要暂不可用")
            Log.i("HDSkyHybrid", "summary=refresh unchanged=${response.optBoolean("notModified")}")
            val summaryToken = response.getString("summaryToken")
            // notModified is accepted only when the known version is non-blank and equals the
            // returned one.
            val next = if (response.optBoolean("notModified")) {
                check(previousSnapshot.version.isNotBlank() &&
                    previousSnapshot.version == response.getString("version")) { "摘要版本不匹配" }
                previousSnapshot
            } else {
                // Delta base: in-memory entries, else the stored summary of the same version if
                // the scope permits it, else a copy of the root with no entries.
                val cached = if (previousSnapshot.root.has("entries")) previousSnapshot.root
                    else store.load(verified, session)?.takeIf {
                        verified.permits(it) && it.optString("version") == previousSnapshot.version
                    } ?: JSONObject(previousSnapshot.root.toString()).put("entries", JSONArray())
                val delta = HybridDelta(cached, response)
                // Changed ids are fetched 100 at a time with the same token, so 250 ids take pages
                // of 100, 100 and 50, with cancellation and owner checked between pages.
                delta.changed.chunked(100).forEach { ids ->
                    currentCoroutineContext().ensureActive()
                    val page = exchange(JSONObject().put("phase", "summary-page")
                        .put("summaryToken", summaryToken).put("ids", JSONArray(ids)))
                    if (owner != session) throw IllegalStateException("摘要账号已切换")
                    delta.append(page, ids)
                }
                parseHybridSummary(delta.finish(), verified, api, session)
            }
            currentCoroutineContext().ensureActive()
            if (owner != session) return null
            if (next !== previousSnapshot || persistedVersion != next.version) {
                // A snapshot compacted by releaseSummaryPayload cannot be persisted, since it has
                // no entries.
                require(next.root.has("entries")) { "摘要缓存缺少条目" }
                store.save(next.root, verified, session); persistedVersion = next.version
            }
            snapshot = next
            token = summaryToken
            // The token is treated as valid for 270 s from now.
            tokenUntil = System.currentTimeMillis() + 270_000
            updating = response.optBoolean("updating")
            val now = System.currentTimeMillis()
            checkedAt = now
            checkpoint = HybridCheckpoint(now, updating)
            store.checked(verified, session, next.version, checkpoint)
            // Counts successful refreshes only; see refreshGeneration.
            refreshGeneration++
            return next
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The failed checkpoint is recorded and saved on a best-effort basis only while the
            // session still owns the state; the error is rethrown either way.
            if (active(session)) {
                checkpoint = HybridRefreshPolicy.failed(checkpoint, System.currentTimeMillis())
                scope?.let { verified ->
                    runCatching { store.checked(verified, session, snapshot!!.version, checkpoint) }
                }
            }
            throw error
        }
    }

    /**
     * Maps each returned item id to its UserData, or to an empty object when UserData is absent,
     * in response order; null ids fetches all items.
     */
    suspend fun flags(session: EmbySession, ids: List<String>? = null): Map<String, JSONObject> =
        withContext(Dispatchers.IO) {
            authorized(session) {
                val query = if (ids == null) flagParams else flagParams + ("Ids" to ids.joinToString(","))
                val response = api.hybridRaw(session, "Users/${session.userId}/Items", query)
                val items = response.optJSONArray("Items") ?: JSONArray()
                val flags = LinkedHashMap<String, JSONObject>()
                for (index in 0 until items.length()) {
                    val entry = items.optJSONObject(index) ?: continue
                    flags[entry.optString("Id")] = entry.optJSONObject("UserData") ?: JSONObject()
                }
                flags
            }
        }

    suspend fun directoryTicket(session: EmbySession, force: Boolean = false): DirectoryTicket? {
        if (!active(session)) return null
        // Refreshes when forced, when no token is held or when it has expired; refresh errors
        // propagate to the caller.
        if (force || token.isBlank() || System.currentTimeMillis() >= tokenUntil) refresh(session)
        return if (active(session) && token.isNotBlank()) DirectoryTicket(
            token, requireNotNull(scope), requireNotNull(snapshot).ids, requireNotNull(snapshot).version,
        ) else null
    }

    /**
     * Any difference from the expected scope, a restricted scope or a lost session rejects the
     * directory; a match re-saves the scope.
     */
    suspend fun verifyDirectoryTicket(session: EmbySession, expected: HybridScope) {
        val current = api.verifyHybridScope(session)
        if (current != expected || !current.unrestricted || !active(session)) {
            rejectDirectory(session)
            throw EmbyApiException("目录权限已变化", 403)
        }
        store.saveScope(current, session)
    }

    fun rejectDirectory(session: EmbySession) {
        // Acting only for the current owner keeps a stale session from wiping a newer account's
        // state.
        if (owner == session) { store.invalidate(session); cancel(); onRejected(session) }
    }

    suspend fun details(
        session: EmbySession,
        item: EmbyMediaItem,
        season: Int? = null,
        page: Int = 0,
        episode: Int? = null,
    ): EmbyCatalog? = withContext(Dispatchers.IO) {
        // Lookup order: local database, then the versioned page cache, then a remote exchange with
        // the summary token.
        val verified = scope ?: return@withContext null
        if (!active(session)) return@withContext null
        // Captured so that the inner gate, called by readPage between reads, checks this call's
        // cancellation.
        val callContext = coroutineContext
        // Aborts a local read once the call is cancelled or the account has changed.
        fun gate() {
            callContext.ensureActive()
            check(active(session)) { "目录账号已变化" }
        }
        DirectoryDatabase(context, session, verified).use { database ->
            val local = database.readPage(item.directoryWorkID.ifBlank { item.id }, verified, season, page, episode) {
                gate()
            } ?: database.readPage(item.id, verified, season, page, episode) {
                gate()
            }
            // A local page is used only when the item carries no content version or the versions
            // match; its items are stamped with the stored version and marked complete.
            if (local != null && active(session) &&
                (item.directoryContentVersion.isBlank() || local.second == item.directoryContentVersion)
            ) {
                val contentVersion = local.second
                return@withContext api.parseCatalog(local.first, session).let { catalog ->
                    catalog.copy(
                        items = catalog.items.map {
                            it.copy(directoryContentVersion = contentVersion, directoryPartial = false)
                        },
                        seasons = catalog.seasons.map { loadedSeason ->
                            loadedSeason.copy(episodes = loadedSeason.episodes.map {
                                it.copy(directoryContentVersion = contentVersion, directoryPartial = false)
                            })
                        },
                        local = true,
                    )
                }
            }
        }

        val cache = DirectoryPageCache(context, session)
        val key = DirectoryPageCache.Key(item.directoryWorkID, item.directoryContentVersion, season, page, episode)
        // Only read-model version 1 or higher with both work id and content version uses the
        // cache; the key holds the version, so a new version misses.
        val shard = item.directoryReadModelVersion >= 1 && key.work.isNotBlank() && key.version.isNotBlank()
        if (shard) {
            cache.read(verified, key)?.let { cached ->
                if (!active(session)) return@withContext null
                return@withContext api.parseCatalog(cached, session).let { catalog ->
                    catalog.copy(
                        items = catalog.items.map {
                            it.copy(directoryContentVersion = key.version, directoryPartial = false)
                        },
                        seasons = catalog.seasons.map { loadedSeason ->
                            loadedSeason.copy(episodes = loadedSeason.episodes.map {
                                it.copy(directoryContentVersion = key.version, directoryPartial = false)
                            })
                        },
                        local = true,
                    )
                }
            }
        }
        val ticket = directoryTicket(session) ?: return@withContext null
        // Ids outside the summary that issued the token are not requested.
        if (item.id !in ticket.allowed) return@withContext null
        val raw = authorized(session) {
            exchange(
                JSONObject().put("phase", "details").put("summaryToken", ticket.token)
                    .put("id", item.id).put("season", season).put("page", page).put("episode", episode)
            )
        }
        if (!active(session)) return@withContext null
        // A changed content version throws so the caller refreshes the directory instead of
        // showing mismatched details.
        if (item.directoryReadModelVersion >= 1 && item.directoryContentVersion.isNotBlank() &&
            raw.optString("contentVersion") != item.directoryContentVersion
        ) throw IllegalArgumentException("作品资料版本已更新，请刷新目录")
        currentCoroutineContext().ensureActive()
        // Cached only after the version check, and only while the session is still active.
        if (shard && active(session)) cache.save(verified, key, raw)
        return@withContext api.parseCatalog(raw, session).let { catalog ->
            catalog.copy(
                items = catalog.items.map {
                    it.copy(
                        directoryContentVersion = raw.optString("contentVersion").ifBlank { it.directoryContentVersion },
                        directoryPartial = false,
                    )
                },
                seasons = catalog.seasons.map { loadedSeason ->
                    loadedSeason.copy(episodes = loadedSeason.episodes.map {
                        it.copy(
                            directoryContentVersion = raw.optString("contentVersion").ifBlank { it.directoryContentVersion },
                            directoryPartial = false,
                        )
                    })
                },
            )
        }
    }

    internal suspend fun exchange(body: JSONObject): JSONObject =
        transport?.invoke(body) ?: portal.post("/api/portal/emby/catalog-sync", body)

    /**
     * Maps a 401 or 403 from either exception type to rejectDirectory; every error, cancellation
     * included, is rethrown.
     */
    private suspend fun <T> authorized(session: EmbySession, operation: suspend () -> T): T {
        try {
            return operation()
        } catch (error: Exception) {
            val status = (error as? PortalApiException)?.statusCode
                ?: (error as? EmbyApiException)?.statusCode ?: 0
            if (status in setOf(401, 403)) rejectDirectory(session)
            throw error
        }
    }

}

/** The check that details() runs between local reads: the call is still active and the session still owns the repository. */
internal fun gate(context: kotlin.coroutines.CoroutineContext, repository: EmbyHybridRepository, session: EmbySession) {
    // Cancellation is checked first, so a cancelled call reports cancellation instead of the
    // account check.
    context.ensureActive()
    check(repository.active(session)) { "目录账号已变化" }
}
