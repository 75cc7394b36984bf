/*
 * Stores directory page JSON on disk for each user and scope, keyed by work, content version,
 * season, page and episode. read tries the current location, then per-server legacy directories,
 * checks size, aliases and contentVersion, and copies legacy hits forward through save. save
 * stages, checks and atomically writes a page, then removes other versions of the work and trims
 * by last-modified time.
 */
package de.brasatra.hdsky.data.directory

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.HybridJsonDisk
import de.brasatra.hdsky.data.HybridScope
import de.brasatra.hdsky.data.heroHash
import de.brasatra.hdsky.data.publicScopeKey
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.UUID

internal class DirectoryPageCache(context: Context, session: EmbySession) {
    private val base = File(context.filesDir, "directory-pages-v2")
    private val user = session.userId
    // Old per-server cache directories, one for each known route of this user
    private val legacy = (listOf(session.serverUrl) + EmbyRouteStore(context.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE)).load().map { it.url }).distinct()
        .map { File(context.filesDir, "directory-pages-v1/${heroHash("${it.lowercase(Locale.ROOT).trimEnd('/')}|$user")}") }
    /**
     * Current pages live in one directory per public scope key and user, passed through heroHash.
     */
    private fun root(scope: HybridScope) = File(base, heroHash("${publicScopeKey(scope)}|$user"))
    /**
     * Shared by all versions of one work; roots are sorted so their order never changes the name,
     * and the trailing dot keeps matches to whole segments.
     */
    private fun prefix(scope: HybridScope, key: Key) = "${heroHash("${scope.serverKey}|${scope.roots.sorted().joinToString(",")}|${key.work}")}."
    /**
     * Name is prefix, heroHash of version, heroHash of season|page|episode, then .json; a null
     * season or episode becomes the text null, as in null|2|null.
     */
    private fun file(scope: HybridScope, key: Key) = File(root(scope), "${prefix(scope, key)}${heroHash(key.version)}.${heroHash("${key.season}|${key.page}|${key.episode}")}.json")
    /**
     * Returns null for restricted scopes or a blank work or version; otherwise it returns the
     * first candidate that passes all checks, or null.
     */
    @Synchronized fun read(scope: HybridScope, key: Key) = if (!scope.unrestricted || key.work.isBlank() || key.version.isBlank()) null else {
        val target = file(scope, key)
        (listOf(target) + legacy.map { File(it, target.name) }).firstNotNullOfOrNull { candidate ->
            runCatching {
                AtomicFile(candidate).openRead().use { input ->
                    val bytes = DirectoryLimitedInput(input, 8L * 1024 * 1024).readBytes()
                    DirectoryBody.aliases(bytes, key.work)
                    HybridJsonDisk.read(directoryReader(ByteArrayInputStream(bytes))).also {
                        // A mismatch throws, so runCatching yields null for this candidate and the
                        // next location is tried.
                        require(it.optString("contentVersion") == key.version)
                        // Touching each hit makes save's eviction remove the least recently read
                        // pages first.
                        candidate.setLastModified(System.currentTimeMillis())
                    }
                }
            }.getOrNull()?.also {
                // Entries found in a legacy location are copied into the current one
                if (candidate != target) save(scope, key, it)
            }
        }
    }

    @Synchronized fun save(scope: HybridScope, key: Key, value: JSONObject) = runCatching {
        require(scope.unrestricted && key.work.isNotBlank() && key.version.isNotBlank())
        require(value.optString("contentVersion") == key.version)
        val dir = root(scope).apply { mkdirs() }; val target = file(scope, key)
        // Staging first means an oversize write or a failing alias check leaves the existing
        // target untouched.
        val temp = File(dir, "stage-${UUID.randomUUID()}")
        try {
            directoryWriter(DirectoryLimitedOutput(temp.outputStream(), 8L * 1024 * 1024))
                .use { HybridJsonDisk.write(value, it) }
            DirectoryBody.aliases(temp.readBytes(), key.work)
            AtomicFile(target).apply {
                val output = startWrite()
                try { temp.inputStream().use { input -> input.copyTo(output) }; finishWrite(output) }
                catch (error: Throwable) { failWrite(output); throw error }
            }
        } finally { temp.delete() }
        // Drop pages of the same work that belong to another content version
        val prefix = prefix(scope, key); val retainedPrefix = "$prefix${heroHash(key.version)}."
        (dir.listFiles() ?: emptyArray()).filter { it.name.startsWith(prefix) && !it.name.startsWith(retainedPrefix) }
            .forEach { stale -> AtomicFile(stale).delete() }
        // Evict the least recently used pages while the directory exceeds 64 MiB
        var total = (dir.listFiles() ?: emptyArray()).sumOf { it.length() }
        (dir.listFiles() ?: emptyArray()).filter { it.name.endsWith(".json") && it != target }
            .sortedBy { it.lastModified() }.forEach { old ->
                if (total > 64L * 1024 * 1024) { total -= old.length(); AtomicFile(old).delete() }
            }
        // The new target and non-.json files are never evicted, so the directory can stay above 64
        // MiB; any exception above gives false.
        true
    }.getOrDefault(false)

    /**
     * season and episode may be null.
     */
    data class Key(val work: String, val version: String, val season: Int?, val page: Int, val episode: Int?)

}
