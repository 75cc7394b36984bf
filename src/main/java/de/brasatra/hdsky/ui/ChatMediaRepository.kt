/*
 * Downloads chat media bytes through PortalApi and caches them on disk under SHA-256-named files,
 * caches the media catalog JSON, and keeps per-type recently used id lists in shared preferences.
 * Cache keys include the server, the media session key and the timeline generation, so a change in
 * any of them makes earlier files miss. A per-key mutex makes concurrent requests for the same
 * media wait for one download. All file writes go through AtomicFile, and one instance is shared
 * through get.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.chatMediaBytes
import de.brasatra.hdsky.data.mediaSessionKey
import de.brasatra.hdsky.model.ChatMedia
import de.brasatra.hdsky.model.ChatMediaItem
import de.brasatra.hdsky.model.parseChatMediaCatalog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatMediaRepository(context: Context) {
    val api: PortalApi = PortalApi(context.applicationContext)
    private val directory = File(context.cacheDir, "ChatMedia").apply { mkdirs() }
    private val preferences = context.getSharedPreferences("chat_media_recent", Context.MODE_PRIVATE)
    private val locks = ConcurrentHashMap<String, Mutex>()

    val server: String get() = api.redPacketServerKey

    /**
     * Uploaded media gets an hour bucket appended, e.g. 7,200,000 ms gives ":2", so their cached
     * bytes are fetched again once the hour changes.
     */
    fun key(media: ChatMedia): String =
        "$server:${api.mediaSessionKey}:${ChatTimelineStore.generation}:${media.remoteUrl ?: media.id}" +
            if (media.uploaded) ":${System.currentTimeMillis() / 3_600_000}" else ""

    /**
     * The key becomes a 64-character lowercase hex name, so any key text is a safe file name.
     */
    private fun file(key: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(directory, hash)
    }

    suspend fun bytes(media: ChatMedia): ByteArray = withContext(Dispatchers.IO) {
        // Fails with an error before touching the cache when there is no media session key.
        if (api.mediaSessionKey.isEmpty()) error("请登录后查看图片")
        val key = key(media)
        locks.getOrPut(key) { Mutex() }.withLock {
            val cached = file(key)
            // Only cached files of 1 byte to 4 MiB are served; empty or larger files are
            // downloaded again.
            if (cached.isFile && cached.length() in 1..4 * 1024 * 1024) return@withLock cached.readBytes()
            api.chatMediaBytes(media).also { data ->
                write(cached, data)
                // Keep the cache at most 128 MiB, deleting the oldest files first.
                var total = directory.listFiles()?.sumOf { it.length() } ?: 0L
                // Walks files from oldest modification time, skipping the file just written.
                directory.listFiles()?.sortedBy { it.lastModified() }?.forEach { old ->
                    if (total > 128L * 1024 * 1024 && old != cached) {
                        val size = old.length()
                        // The total shrinks only when deletion succeeds, so a stuck file keeps
                        // later files eligible.
                        if (old.delete()) total -= size
                    }
                }
            }
        }
    }

    /**
     * Without refresh, a missing or unparseable cache yields an empty list; with refresh, network
     * errors propagate and the cache is left unchanged.
     */
    suspend fun catalog(refresh: Boolean): List<ChatMediaItem> = withContext(Dispatchers.IO) {
        val cache = file("$server:catalog")
        if (!refresh) {
            return@withContext runCatching { parseChatMediaCatalog(JSONObject(cache.readText())) }
                .getOrDefault(emptyList())
        }
        val json = api.get("/api/portal/chat/media/catalog")
        parseChatMediaCatalog(json).also { write(cache, json.toString().toByteArray()) }
    }

    fun recent(type: String): List<String> =
        preferences.getString("$server:$type", "").orEmpty().split(",").filter(String::isNotBlank).distinct().take(160)

    /**
     * Moves the id to the front, e.g. stored "b,a" and id a gives "a,b", capped at 160 entries.
     */
    fun used(item: ChatMediaItem) {
        val list = (listOf(item.id) + recent(item.type)).distinct().take(160).joinToString(",")
        preferences.edit().putString("$server:${item.type}", list).apply()
    }

    private fun write(file: File, data: ByteArray) {
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        // failWrite discards the partial write, so the previous file survives.
        try { out.write(data); atomic.finishWrite(out) } catch (error: Exception) { atomic.failWrite(out); throw error }
    }

    companion object {
        @Volatile private var shared: ChatMediaRepository? = null
        /**
         * Double-checked locking on the volatile field keeps a single instance.
         */
        fun get(context: Context): ChatMediaRepository =
            shared ?: synchronized(this) { shared ?: ChatMediaRepository(context.applicationContext).also { shared = it } }
    }
}
