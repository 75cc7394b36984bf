/*
 * Keeps per-account library visibility settings in step with a cloud copy. Local edits are saved
 * as pending JSON in SharedPreferences, and each refresh cancels the previous job, then, under a
 * mutex, fetches the cloud state and either restores it or merges and uploads the pending list.
 * Each stage rechecks the current uid, so work for a replaced account is dropped.
 */
package de.brasatra.hdsky.ui

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyLibrarySetting
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject

class EmbyLibraryCloudSync(
    private val scope: CoroutineScope,
    private val api: LibraryCloudApi,
    private val preferences: SharedPreferences,
    private val restore: (List<Pair<String, Boolean>>) -> Unit,
) {
    /**
     * A uid of zero or less means no account, and remote holds the last cloud list restored for
     * the current uid.
     */
    private val mutex = Mutex(); private var job: Job? = null; private var uid = 0L; private var remote: List<Pair<String, Boolean>>? = null

    fun account(value: Long) {
        // Switching accounts stops in-flight work and drops the other account's cached cloud list.
        if (uid != value) { job?.cancel(); uid = value; remote = null }
        if (value > 0) refresh()
    }

    fun loaded() {
        // Re-applies the cached cloud list once local data has loaded.
        remote?.let(restore)
        if (uid > 0) refresh()
    }

    fun changed(settings: List<EmbyLibrarySetting>) {
        val owner = uid.takeIf { it > 0 } ?: return
        val entries = JSONArray()
        // The first setting per library id wins, and ids are stored in cloud form.
        settings.distinctBy { it.library.id }.forEach {
            entries.put(JSONObject().put("id", cloudId(it.library.id)).put("visible", it.visible))
        }
        preferences.edit().putString(key(owner), entries.toString()).apply()
        // Clearing remote stops loaded() from overwriting this edit with an older cloud list.
        remote = null
        refresh(debounce = true)
    }

    private fun refresh(debounce: Boolean = false) {
        val owner = uid.takeIf { it > 0 } ?: return
        job?.cancel()
        job = scope.launch {
            // A debounced refresh yields first so that a following change can cancel it
            if (debounce) yield()
            mutex.withLock { syncOnce(owner) }
        }
    }

    private suspend fun syncOnce(owner: Long) {
        // If sessionUid throws, the result is null and no sync runs.
        if (runCatching { api.sessionUid() }.getOrNull() != owner || uid != owner) return
        retryLibraryWrite({ api.fetch() }, { it !is CancellationException }) { cloud ->
            if (uid != owner) return@retryLibraryWrite
            val baseText = preferences.getString(key(owner), null)
            val revision = cloud.optLong("revision")
            if (baseText == null) {
                if (revision > 0) {
                    val visibleById = (cloud.optJSONArray("entries") ?: JSONArray()).let { entries ->
                        buildList<Pair<String, Boolean>> {
                            for (i in 0 until entries.length()) entries.optJSONObject(i)?.let {
                                val id = localId(it.optString("id"))
                                // The first entry per local id wins, and a missing visible flag
                                // counts as true.
                                if (id.isNotBlank() && none { entry -> entry.first == id }) add(id to it.optBoolean("visible", true))
                            }
                        }
                    }
                    if (uid == owner && visibleById.isNotEmpty()) {
                        remote = visibleById
                        restore(visibleById)
                    }
                    preferences.edit().putLong(revisionKey(owner), revision).apply()
                } else preferences.edit().putLong(revisionKey(owner), 0L).apply()
                return@retryLibraryWrite
            }
            val base = JSONArray(baseText)
            val known = (0 until base.length()).map { base.getJSONObject(it).getString("id") }.toSet()
            val entries = cloud.optJSONArray("entries") ?: JSONArray()
            // Pending entries win, and cloud entries are appended only for ids that are not
            // pending.
            for (i in 0 until entries.length()) entries.optJSONObject(i)?.takeIf { it.optString("id") !in known }?.let(base::put)
            val saved = JSONObject().put("revision", revision).put("entries", base)
            api.upload(saved).let { response ->
                if (uid == owner && preferences.getString(key(owner), null) == baseText) {
                    preferences.edit().remove(key(owner)).remove(baseKey(owner))
                        .putLong(revisionKey(owner), response.optLong("revision", revision + 1)).apply()
                }
            }
        }
    }

    private fun key(owner: Long) = "library_cloud_pending_$owner"
    private fun baseKey(owner: Long) = "library_cloud_base_$owner"
    private fun revisionKey(owner: Long) = "library_cloud_revision_$owner"
}
