/*
 * Keeps pending favorite and played changes on disk so they can be laid over items fetched later.
 * Each server-and-user pair gets its own JSON file of intents, keyed by item and kind. save adds
 * an intent, clear removes one, and restore applies their targets to an item. Reads go through a
 * small cache that all instances share and that is guarded by its own lock. Writes refresh that
 * cache only after the file is committed.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

import java.io.File
import java.io.IOException
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class EmbyPersonalIntentStore(private val context: Context) {
    /**
     * The file name is the heroHash of the server URL and user id joined by "|", so a different
     * user or server reads a different file.
     */
    private fun file(owner: EmbySession): File = File(
        context.filesDir,
        "personal-intents/${heroHash("${owner.serverUrl}|${owner.userId}")}.json"
    )

        private fun key(item: EmbyMediaItem, favorite: Boolean): String = heroHash(personalIntentKey(item, favorite))

    @Synchronized
    private fun read(owner: EmbySession): JSONObject = synchronized(cache) {
        val file = file(owner)
        cache[file.path]?.let { return it }
        // A missing or unreadable file yields an empty object; at most four files stay cached.
        return runCatching { AtomicFile(file).openRead().bufferedReader().use { JSONObject(it.readText()) } }
            .getOrDefault(JSONObject())
            .also { if (cache.size >= 4) cache.remove(cache.keys.first()); cache[file.path] = it }
    }

    @Throws(IOException::class)
    private fun write(owner: EmbySession, value: JSONObject) {
        val file = file(owner)
        // mkdirs creates the personal-intents folder on the first write.
        file.parentFile!!.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(value.toString().toByteArray())
            atomic.finishWrite(output)
            synchronized(cache) { cache[file.path] = value }
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun save(owner: EmbySession, item: EmbyMediaItem, favorite: Boolean, target: Boolean, ids: List<String>): String = synchronized(cache) {
        // The change is made on a copy, so the cached object stays unchanged if the write below
        // throws.
        val intents = JSONObject(read(owner).toString())
        val intentId = UUID.randomUUID().toString()
        intents.put(key(item, favorite), JSONObject()
            .put("id", intentId)
            .put("target", target)
            .put("baseline", if (favorite) item.isFavorite else item.isPlayed)
            .put("createdAt", System.currentTimeMillis())
            .put("resources", JSONArray(ids)))
        // Keep at most 100 intents, dropping the oldest first.
        while (intents.length() > 100) {
            // Entries without a createdAt count as 0 and are dropped first. break only ends the
            // loop if no key is found.
            val oldest = intents.keys().asSequence().minByOrNull { intents.optJSONObject(it)?.optLong("createdAt") ?: 0L } ?: break
            intents.remove(oldest)
        }
        write(owner, intents)
        intentId
    }


        @Synchronized
    fun clear(owner: EmbySession, item: EmbyMediaItem, favorite: Boolean, expected: String? = null): JSONObject? = synchronized(cache) {
        val intents = JSONObject(read(owner).toString())
        val intentKey = key(item, favorite)
        val previous = intents.optJSONObject(intentKey) ?: return null
        // When expected is set, only the intent with a matching id is removed, so clearing an
        // older save leaves a newer one in place.
        if (expected != null && previous.optString("id") != expected) return null
        intents.remove(intentKey); write(owner, intents)
        previous
    }

    @Synchronized
    fun restore(owner: EmbySession, item: EmbyMediaItem): EmbyMediaItem {
        val intents = read(owner)
        // A missing intent keeps the server value and leaves the pending target null.
        // personalStateKnown becomes true once either intent exists.
        val favorite = intents.optJSONObject(key(item, true))?.optBoolean("target")
        val played = intents.optJSONObject(key(item, false))?.optBoolean("target")
        return item.copy(
            isFavorite = favorite ?: item.isFavorite,
            isPlayed = played ?: item.isPlayed,
            personalStateKnown = item.personalStateKnown || favorite != null || played != null,
            pendingFavoriteTarget = favorite,
            pendingPlayedTarget = played
        )
    }

    private companion object {
                val cache = linkedMapOf<String, JSONObject>()
    }
}
