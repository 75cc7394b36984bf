/*
 * Keeps an Emby catalog for one session in step with a portal service, saves the merged home to
 * disk and hands parsed homes to the caller on the main thread. bootstrap sends the begin phase
 * and keeps its response, so the next sync for the same session can reuse it once. sync then runs
 * page, manifest, build and commit requests in a background job, saving and publishing a home each
 * time more keys are completed. owner, snapshotOwner and snapshots tie the running job and cached
 * catalogs to one session, and cancel resets them.
 */
package de.brasatra.hdsky.data

import android.content.Context
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class EmbyCatalogRepository(
    context: Context,
    internal val api: EmbyApi
) {
    internal val portal = PortalApi(context)
    internal val disk = EmbyCatalogDiskStore(context)
    /**
     * The running sync job and the session it serves, used by sync to skip duplicate or too
     * frequent runs.
     */
    private var job: Job? = null
    private var owner: EmbySession? = null
    /**
     * Volatile because the IO job and main-thread callbacks both read it to drop results that
     * belong to a replaced session.
     */
    @Volatile
    internal var snapshotOwner: EmbySession? = null
    /**
     * Catalogs gathered by catalog(), only valid while snapshotOwner is the session that asks.
     */
    internal var snapshots: List<EmbyCatalog> = emptyList()
    /**
     * The begin response from bootstrap, held until sync consumes it for the same session.
     */
    internal var bootstrapSession: EmbySession? = null
    internal var bootstrapResponse: JSONObject? = null
    /**
     * Time of the last successful commit in epoch milliseconds; 0 lets the next sync run at once.
     */
    internal var lastSync = 0L

    fun cancel() {
        job?.cancel()
        job = null
        owner = null
        snapshotOwner = null
        snapshots = emptyList()
        bootstrapResponse = null
        lastSync = 0L
    }

    /**
     * The disk store is bound to the response's serverKey before the response is written to it.
     */
    suspend fun bootstrap(session: EmbySession): EmbyCatalogHome = withContext(Dispatchers.IO) {
        val response = portal.post(
            "/api/portal/emby/catalog-sync",
            credentials(session).put("phase", "begin")
        )
        disk.bind(session, response.getString("serverKey"))
        disk.bootstrap(session, response)
        bootstrapSession = session
        bootstrapResponse = response
        parseHome(response, session)
    }

    /**
     * Yields null when the disk store has no home for this session.
     */
    suspend fun restore(session: EmbySession): EmbyCatalogHome? = withContext(Dispatchers.IO) {
        disk.home(session)?.let { parseHome(it, session) }
    }

    fun sync(
        session: EmbySession,
        scope: CoroutineScope,
        active: () -> Boolean,
        publish: (EmbyCatalogHome) -> Unit,
        progress: (String) -> Unit
    ) {
        // Returns early if this session already has a live job, or if its last commit is under
        // 300,000 ms old: a commit at 10:00 blocks a call at 10:04 but not one at 10:06.
        if (owner == session && job?.isActive == true) return
        if (owner == session && System.currentTimeMillis() - lastSync < 5 * 60_000L) return
        job?.cancel()
        // A new session must not inherit the previous session's throttle.
        if (owner != session) lastSync = 0L
        owner = session
        snapshotOwner = session
        snapshots = emptyList()
        job = scope.launch(Dispatchers.IO) {
            // Up to four attempts (indices 0 to 3), each restarting from the begin response.
            repeat(4) { attempt ->
                var synced = 0
                try {
                    progress("正在同步 Emby 媒体库")
                    // The bootstrapped response is used once and cleared, so later attempts send a
                    // fresh begin.
                    val response = bootstrapResponse
                        ?.takeIf { bootstrapSession == session }
                        ?.also { bootstrapResponse = null }
                        ?: request("begin", null)
                    var ids = JSONArray()
                    val placeholder =
                        "00000000000000000000000000000000:00000000000000000000000000000000"
                    do {
                        val page = request("page", response.getString("syncToken"), ids)
                        // The page's completedKeys replaces the local list; if absent, the
                        // previous list is kept and sent again next time.
                        ids = page.optJSONArray("completedKeys") ?: ids
                        val completed = ids.length()
                        // For example, 3 completed keys growing to 5 fetches a manifest for this
                        // page's pageKeys, publishes it and sets synced to 5.
                        if (completed > synced) {
                            val manifest = request(
                                "manifest",
                                response.getString("syncToken"),
                                page.optJSONArray("pageKeys") ?: JSONArray()
                            )
                            publishHome(session, response, manifest, active, publish)
                            synced = completed
                        }
                        if (page.optBoolean("done")) break
                        // Pending without changes means the server is still preparing; wait 3 s
                        // and ask for the page again.
                        if (page.optBoolean("pending") && !page.has("changes")) {
                            progress("等待站内整理目录页")
                            kotlinx.coroutines.delay(3_000L)
                            continue
                        }
                        val changes = page.optJSONArray("changes") ?: JSONArray()
                        var pages = 0
                        // Each change is cut at its first colon; blank keys, the placeholder and
                        // already completed keys are dropped, then duplicates, and at most two
                        // groups of eight are kept. With 20 new keys, 16 are built now and the
                        // rest on a later pass.
                        val build = (0 until changes.length())
                            .mapNotNull { changes.optString(it).substringBefore(":").takeIf(String::isNotBlank) }
                            .filter { it != placeholder && it !in (0 until ids.length()).map { index -> ids.optString(index) } }
                            .distinct()
                            .chunked(8)
                            .take(2)
                        for (group in build) {
                            val result = request(
                                "build",
                                response.getString("syncToken"),
                                JSONArray(group)
                            )
                            // Each build response replaces the completed list, so the next group
                            // and the next page request see its keys.
                            ids = result.optJSONArray("completedKeys") ?: ids
                            pages += result.optInt("processed")
                        }
                        if (pages > 0) progress("已重建 ${ids.length()} 页 Emby 目录")
                    } while (true)
                    // Only the commit publishes with complete set to true and records lastSync.
                    val manifest = request("commit", response.getString("syncToken"))
                    publishHome(session, response, manifest, active, publish, complete = true)
                    lastSync = System.currentTimeMillis()
                    return@launch
                } catch (error: Exception) {
                    // 403 and 409 end the job at once, with no retry and no cached publish.
                    if ((error as? PortalApiException)?.statusCode in setOf(403, 409)) return@launch
                    // The fourth failure or a cancelled job ends silently.
                    if (attempt == 3 || !currentCoroutineContext().isActive) return@launch
                    // After a failed attempt the cached home is checkpointed again, marked
                    // incomplete. If that succeeds, it is published before the 15-second wait.
                    runCatching {
                        val cached = (disk.home(session) ?: JSONObject().put("entries", JSONArray()))
                            .put("complete", false)
                        disk.checkpoint(session, cached)
                        parseHome(cached, session)
                    }.onSuccess { cachedHome ->
                        withContext(Dispatchers.Main) {
                            // A newer sync for another session changes snapshotOwner, which stops
                            // this stale publish.
                            if (active() && snapshotOwner == session) {
                                publish(cachedHome)
                            }
                        }
                    }
                    progress("站内目录不可用，正在重试")
                    // 15 s pause before the next attempt.
                    kotlinx.coroutines.delay(15_000L)
                }
            }
        }
    }

    /**
     * A null lookup turns into an IllegalStateException carrying a message for the user.
     */
    suspend fun localCatalog(session: EmbySession, item: EmbyMediaItem): EmbyCatalog =
        withContext(Dispatchers.IO) {
            localCatalog(item, session)
                ?: throw IllegalStateException("目录网页尚未准备好，请稍后重试。")
        }

    suspend fun catalog(session: EmbySession, item: EmbyMediaItem): EmbyCatalog =
        withContext(Dispatchers.IO) {
            val catalog = lookupCatalog(item, session)
                ?: throw IllegalStateException("目录网页尚未准备好，请稍后重试。")
            // The catalog is cached only if the sync owner and snapshot owner are both this
            // session.
            if (owner == session && snapshotOwner == session) snapshots = snapshots + catalog
            catalog
        }

    /**
     * Scans every cached catalog and returns the first item with a matching id, or null for
     * another session.
     */
    fun knownItem(session: EmbySession, id: String): EmbyMediaItem? = if (snapshotOwner != session) null
    else snapshots.asSequence().flatMap { it.items.asSequence() }.firstOrNull { it.id == id }

    /**
     * Takes the first cached catalog that holds any of the versions and keeps its seasons whose
     * seriesId is one of their ids; null if no catalog matches or the session is not the snapshot
     * owner.
     */
    fun knownSeasons(session: EmbySession, versions: List<EmbyMediaItem>): List<EmbySeason>? {
        if (snapshotOwner != session) return null
        val ids = versions.map { it.id }.toSet()
        return snapshots.firstOrNull { catalog -> catalog.items.any { it.id in ids } }
            ?.seasons
            ?.filter { it.seriesId in ids }
    }

    /**
     * Retries up to twice: 429, 502, 503 and 504 wait 3 s then 6 s, IOException waits 2 s then 4
     * s, and the third failure is rethrown; any other HTTP status is thrown at once.
     */
    internal suspend fun request(
        phase: String,
        token: String?,
        keys: JSONArray? = null
    ): JSONObject {
        var failures = 0
        while (true) {
            try {
                return portal.post(
                    "/api/portal/emby/catalog-sync",
                    JSONObject().put("phase", phase).put("syncToken", token).apply {
                        if (keys != null) put("keys", keys)
                    }
                )
            } catch (error: PortalApiException) {
                if (error.statusCode !in setOf(429, 502, 503, 504) || failures == 2) throw error
                kotlinx.coroutines.delay(3_000L * ++failures)
            } catch (error: IOException) {
                if (failures == 2) throw error
                kotlinx.coroutines.delay(2_000L * ++failures)
            }
        }
    }

    /**
     * Sent with the begin phase in bootstrap; later phases send the sync token instead.
     */
    internal fun credentials(session: EmbySession): JSONObject = JSONObject()
        .put("serverUrl", session.serverUrl)
        .put("userId", session.userId)
        .put("accessToken", session.accessToken)

    /**
     * Entries whose libraryID matches no listed library go to a catalog-other library added last,
     * only if such entries exist. Sections follow library order, and entries without an item
     * object are dropped.
     */
    internal fun parseHome(root: JSONObject, session: EmbySession): EmbyCatalogHome {
        val defined = objects(root.optJSONArray("libraries")).map {
            EmbyLibrary(it.optString("id"), it.optString("name"), it.optString("collectionType"))
        }
        val grouped = linkedMapOf<String, MutableList<JSONObject>>()
        objects(root.optJSONArray("entries")).forEach { entry ->
            val libraryId = entry.optString("libraryID")
            val key = if (defined.any { it.id == libraryId }) libraryId else "catalog-other"
            grouped.getOrPut(key) { mutableListOf() }.add(entry)
        }
        val libraries = if ("catalog-other" in grouped) {
            defined + EmbyLibrary("catalog-other", "其他影视", "mixed")
        } else defined
        val sections = libraries.map { library ->
            EmbyLibrarySection(library, grouped[library.id].orEmpty().mapNotNull { entry ->
                entry.optJSONObject("item")?.let { api.parseEmbyMediaItem(it, session) }
            })
        }
        return EmbyCatalogHome(
            libraries = libraries,
            sections = sections,
            allowed = root.optJSONArray("allowedParentIDs")?.let { array ->
                (0 until array.length()).mapTo(linkedSetOf()) { array.optString(it) }
            },
            complete = root.optBoolean("complete", false)
        )
    }

    /**
     * Starts from the entries on disk, each item's UserData taken from manifest parentUserData for
     * its Id. Begin entries are added only if their Id is allowed and not already on disk; disk
     * entries are always in seen, so the second loop adds none of them again.
     */
    internal fun buildHome(begin: JSONObject, manifest: JSONObject, session: EmbySession): JSONObject {
        val byId = JSONArray()
        objects(disk.home(session)?.optJSONArray("entries")).forEach { entry ->
            val item = entry.optJSONObject("item") ?: return@forEach
            item.put(
                "UserData",
                manifest.optJSONObject("parentUserData")?.optJSONObject(item.optString("Id"))
            )
            byId.put(JSONObject().put("item", item).put("libraryID", entry.optString("libraryID")))
        }
        val allowedIds = manifest.optJSONArray("allowedParentIDs") ?: JSONArray()
        val ids = (0 until allowedIds.length()).mapTo(linkedSetOf()) { allowedIds.optString(it) }
        val seen = objects(byId).mapNotNullTo(linkedSetOf()) {
            it.optJSONObject("item")?.optString("Id")
        }
        (objects(begin.optJSONArray("entries")) + objects(disk.home(session)?.optJSONArray("entries")))
            .forEach { entry ->
                val id = entry.optJSONObject("item")?.optString("Id")
                if (id in ids && id !in seen) byId.put(entry)
            }
        // seen is not updated in the loop, so duplicate begin entries are collapsed here, keeping
        // the first.
        val entries = objects(byId).distinctBy {
            it.optJSONObject("item")?.optString("Id")
        }
        return JSONObject()
            .put("libraries", manifest.optJSONArray("libraries") ?: begin.optJSONArray("libraries"))
            .put("entries", JSONArray(entries))
            .put("complete", true)
            .put("allowedParentIDs", allowedIds)
    }

    /**
     * Builds the home, saves it and publishes it on the main thread while active() holds. Unlike
     * the failure path in sync, it does not check snapshotOwner.
     */
    internal suspend fun publishHome(
        session: EmbySession,
        begin: JSONObject,
        manifest: JSONObject,
        active: () -> Boolean,
        publish: (EmbyCatalogHome) -> Unit,
        complete: Boolean = false
    ) {
        val home = buildHome(begin, manifest, session)
        // put changes home in place, so the parsed home published below reports the same
        // complete flag; only the commit phase passes true.
        disk.checkpoint(session, home.put("complete", complete))
        val catalogHome = parseHome(home, session)
        withContext(Dispatchers.Main) {
            if (active()) publish(catalogHome)
        }
    }
}
