/*
 * Keeps an on-disk copy of one account's unified avatar in a directory named by the SHA-256 hex
 * digest of the server and account id, so each server/account pair gets its own folder. save
 * checks the image and writes it as a PNG named after its revision, then records that revision in
 * a JSON manifest. load reads the manifest back and returns the PNG's path only when the file
 * exists and its header decodes to a positive size. Both writes go through AtomicFile, so a failed
 * write leaves the previous file intact.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.data.UnifiedAvatar
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

internal class UnifiedAvatarCache(
    context: Context,
    server: String,
    owner: Long,
) {
    private val namespace = MessageDigest.getInstance("SHA-256")
        .digest("$server|account:$owner".toByteArray()).joinToString("") { "%02x".format(it) }

    private val directory = File(context.filesDir, "unified-avatars/$namespace")
    private val manifest get() = AtomicFile(File(directory, "state.json"))

    /**
     * A null revision accepts whatever revision the manifest names; a missing manifest, bad JSON
     * or absent key ends in runCatching and yields null.
     */
    fun load(revision: Long? = null): String? = runCatching {
        val stored = JSONObject(manifest.openRead().bufferedReader().use { it.readText() })
            .getLong("downloadedRevision")
        if (revision != null && stored != revision) return@runCatching null
        val file = File(directory, "$stored.png")
        if (!file.isFile || file.length() == 0L) return@runCatching null
        // A bounds-only decode reads the image header without allocating pixels, so a truncated or
        // non-image file gives zero dimensions and returns null.
        val probe = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(file.absolutePath, probe)
        file.absolutePath.takeIf { probe.outWidth > 0 && probe.outHeight > 0 }
    }.getOrNull()

    fun save(state: UnifiedAvatar, bytes: ByteArray): String {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Both sides must be 1 to 8192 and the area at most 25,000,000, so 5000×5000 passes but
        // 8000×4000 (32,000,000) fails.
        require(
            bounds.outWidth in 1..8192 &&
                bounds.outHeight in 1..8192 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 25_000_000L,
        ) { "头像图片无效" }
        val decoded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        checkNotNull(decoded) { "头像完整解码失败" }
        decoded.recycle()
        directory.mkdirs()
        val file = AtomicFile(File(directory, "${state.revision}.png"))
        // The image is written before the manifest, so the manifest is only updated to name a
        // revision once its file has been written.
        file.atomicWrite(bytes)
        manifest.atomicWrite(
            JSONObject().put("downloadedRevision", state.revision).toString().toByteArray(),
        )
        return file.baseFile.absolutePath
    }

    private fun AtomicFile.atomicWrite(bytes: ByteArray) {
        val output = startWrite()
        try {
            output.write(bytes)
            finishWrite(output)
        } catch (error: Throwable) {
            failWrite(output)
            throw error
        }
    }
}
