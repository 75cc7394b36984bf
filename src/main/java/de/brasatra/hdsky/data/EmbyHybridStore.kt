/*
 * Keeps three JSON files per server URL and user, each written through AtomicFile: scope.json,
 * summary.json and checkpoint.json. saveScope writes the scope that offline reads back. load and
 * save accept a summary only when scope.permits agrees with it. The two checked overloads read and
 * write a checkpoint tied to the scope's serverKey and a version string. Every file method is
 * synchronized on the store, except seed, which reads only the bundled asset; invalidate removes
 * the whole directory of a session.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Files of the shared summary per server URL and user under filesDir/emby-hybrid: the verified
 * scope (the offline proof), the summary and its checkpoint. A summary is only handed back for
 * the scope it was saved under.
 */
internal class EmbyHybridStore(private val context: Context) {
    private val root = File(context.filesDir, "emby-hybrid")

    /**
     * The directory name is heroHash of "serverUrl|userId", so each server and user pair keeps
     * separate files.
     */
    private fun directory(session: EmbySession) = File(root, heroHash("${session.serverUrl}|${session.userId}"))

    private fun file(session: EmbySession, name: String) = AtomicFile(File(directory(session), name))

    /**
     * Any failure, such as a missing file or bad JSON, gives null instead of an exception.
     */
    private fun read(session: EmbySession, name: String): JSONObject? = runCatching {
        file(session, name).openRead().reader().use { HybridJsonDisk.read(it) }
    }.getOrNull()

    private fun write(session: EmbySession, name: String, value: JSONObject) {
        directory(session).mkdirs()
        val target = file(session, name)
        val output = target.startWrite()
        // The writer is flushed before finishWrite so that buffered characters reach the stream
        // before it is committed. On any error, failWrite drops the partial file and keeps the
        // previous one, and the error is rethrown to the caller.
        try {
            val writer = output.writer()
            HybridJsonDisk.write(value, writer)
            writer.flush()
            target.finishWrite(output)
        } catch (error: Exception) {
            target.failWrite(output)
            throw error
        }
    }

    @Synchronized fun saveScope(scope: HybridScope, session: EmbySession) {
        // Roots are sorted so that the same set always produces the same array order.
        write(session, "scope.json", JSONObject()
            .put("serverKey", scope.serverKey)
            .put("roots", JSONArray(scope.roots.sorted()))
            .put("unrestricted", scope.unrestricted))
    }

    /**
     * A scope with a blank or missing serverKey counts as absent, so offline returns null for it.
     */
    @Synchronized fun offline(session: EmbySession): HybridScope? = read(session, "scope.json")?.let {
        HybridScope(it.optString("serverKey"), it.optJSONArray("roots").strings().toSet(), it.optBoolean("unrestricted"))
    }?.takeIf { it.serverKey.isNotBlank() }

    @Synchronized fun invalidate(session: EmbySession) {
        directory(session).deleteRecursively()
    }

    @Synchronized fun load(scope: HybridScope, session: EmbySession): JSONObject? =
        read(session, "summary.json")?.takeIf { scope.permits(it) }

    /** A summary bundled with the app (assets/emby-hybrid-seed.json), if there is one. */
    fun seed(): JSONObject? = runCatching {
        context.assets.open("emby-hybrid-seed.json").reader().use { HybridJsonDisk.read(it) }
    }.getOrNull()

    @Synchronized fun save(root: JSONObject, scope: HybridScope, session: EmbySession) {
        // Throws IllegalArgumentException when the summary does not fit the scope, and then
        // nothing is written.
        require(scope.permits(root)) { "摘要权限范围不匹配" }
        write(session, "summary.json", root)
    }

    /** The checkpoint stored for this scope and summary version; a fresh one otherwise. */
    @Synchronized fun checked(scope: HybridScope, session: EmbySession, version: String): HybridCheckpoint =
        read(session, "checkpoint.json")
            ?.takeIf { it.optString("serverKey") == scope.serverKey && it.optString("version") == version }
            ?.let {
                // Missing fields read as 0 or false, the same values as a fresh checkpoint.
                HybridCheckpoint(it.optLong("checkedAt"), it.optBoolean("updating"), it.optInt("failures"), it.optLong("retryAt"))
            } ?: HybridCheckpoint()

    @Synchronized fun checked(scope: HybridScope, session: EmbySession, version: String, checkpoint: HybridCheckpoint): HybridCheckpoint {
        write(session, "checkpoint.json", JSONObject()
            .put("serverKey", scope.serverKey)
            .put("version", version)
            .put("checkedAt", checkpoint.checkedAt)
            .put("updating", checkpoint.updating)
            .put("failures", checkpoint.failures)
            .put("retryAt", checkpoint.retryAt))
        // Hands back the checkpoint it was given, so a caller can store and use it in one
        // expression.
        return checkpoint
    }
}
