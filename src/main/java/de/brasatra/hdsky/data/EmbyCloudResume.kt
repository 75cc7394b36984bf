/*
 * Keeps per-account resume positions in a SharedPreferences outbox and syncs them with the portal.
 * enqueue stores an entry only if it is newer than the queued one. exchange posts the queue newest
 * first in batches of 50, returns the server's entries and prunes what the server already covers.
 */
package de.brasatra.hdsky.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import de.brasatra.hdsky.model.EmbyHistoryEntry

/* Outbox of resume positions kept in SharedPreferences and exchanged with the portal in batches. */
class EmbyCloudResume(context: Context) {
    private val portal = PortalApi(context, resetOnAuthFailure = false)
    private val prefs = context.getSharedPreferences("emby_resume_outbox", Context.MODE_PRIVATE)
    /**
     * Serializes every outbox read-modify-write so enqueue and exchange's pruning don't lose each
     * other's writes.
     */
    private val disk = Mutex()
    /**
     * Lets one exchange run at a time; unlike disk, it is held across network calls.
     */
    private val network = Mutex()

    suspend fun enqueue(owner: EmbyResumeOwner, entry: EmbyResumeDate): Boolean = withContext(Dispatchers.IO) {
        disk.withLock {
            val values = read(owner).toMutableMap()
            // Equal or older times return false; with nothing queued, playedAt must exceed 0.
            if (entry.playedAt <= (values[entry.id]?.playedAt ?: 0L)) return@withContext false
            values[entry.id] = entry
            save(owner, values)
        }
    }

    suspend fun exchange(owner: EmbyResumeOwner, current: () -> Boolean): Map<String, EmbyResumeDate> = network.withLock {
        if (!current()) return emptyMap()
        val queued = withContext(Dispatchers.IO) {
            disk.withLock { read(owner).values.sortedByDescending { it.playedAt } }
        }
        var result: Map<String, EmbyResumeDate> = emptyMap()
        // An empty queue still sends one empty batch so the server's entries are fetched.
        for (batch in queued.chunked(50).ifEmpty { listOf(emptyList()) }) {
            if (!current()) return emptyMap()
            val body = JSONObject()
                .put("owner", owner.uid)
                .put("scope", owner.scope)
                .put("entries", JSONArray(batch.map { it.json() }))
            val data = portal.post("/api/portal/emby-resume", body)
            // A response without ok throws, leaving this batch and later ones queued.
            check(data.optBoolean("ok"))
            // Each batch overwrites result, so the last response is returned.
            result = decode(data.getJSONArray("entries"))
            if (!current()) return emptyMap()
            withContext(Dispatchers.IO) {
                disk.withLock {
                    // Rereads the outbox because enqueue may have added entries during the
                    // request.
                    val values = read(owner).toMutableMap()
                    // Drop queued entries the server already has at the same or a later time.
                    val finished = values.entries.removeAll { (id, queued) ->
                        val server = result[id]?.playedAt ?: 0L
                        server >= queued.playedAt
                    }
                    if (finished) save(owner, values)
                }
            }
        }
        result
    }

    private fun key(owner: EmbyResumeOwner) = "${owner.uid}:${owner.scope}"

    private fun read(owner: EmbyResumeOwner): Map<String, EmbyResumeDate> =
        decode(JSONArray(prefs.getString(key(owner), "[]")))

    /**
     * Returns commit's result, which enqueue passes back to its caller.
     */
    private fun save(owner: EmbyResumeOwner, values: Map<String, EmbyResumeDate>): Boolean =
        prefs.edit().putString(key(owner), JSONArray(values.values.map(EmbyResumeDate::json)).toString()).commit()

    private fun decode(rows: JSONArray): Map<String, EmbyResumeDate> = buildMap {
        objects(rows).forEach { row ->
            val id = row.optString("id")
            val position = row.optLong("position")
            val played = row.optLong("playedAt")
            // A later row with a duplicate id replaces the earlier one.
            if (id.isNotBlank() && position >= 10_000L && played > 0) {
                put(id, EmbyResumeDate(id, position, played))
            }
        }
    }
}


fun mergeEmbyResumeDates(
    entries: List<EmbyHistoryEntry>,
    dates: Map<String, EmbyResumeDate>
): List<EmbyHistoryEntry> = entries
    .map { entry ->
        val remote = dates[entry.item.id]
        // Example: both at position 120000 with remote playedAt 200 and local 100 gives 200.
        if (remote != null && remote.position == entry.positionMs && remote.playedAt > entry.lastPlayedAt) {
            entry.copy(lastPlayedAt = remote.playedAt)
        } else {
            entry
        }
    }
    // Negative timestamps count as "never played" and sort last.
    .sortedByDescending { it.lastPlayedAt.coerceAtLeast(0L) }
