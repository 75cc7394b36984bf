/*
 * Stores diagnostic reports as JSON files named by report id under one root directory, and hands
 * them back per owner until they are acknowledged. Enqueue hashes a report's title, code, types
 * and frames, and records owner plus hash with its time in seen.json to drop repeats. It then
 * writes the report tagged with ownerUid and trims both the history and the report files. Writes
 * go through a temporary file and a rename, and every public method synchronizes on the instance.
 */
package de.brasatra.hdsky.diagnostics

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/** 有界的本地诊断发件箱：按账户去重、暂存报告，并在确认后清除。 */
class DiagnosticOutbox(private val root: File) {
    /**
     * Matches 36 characters of hex digits and dashes plus .json, as a UUID id gives, so seen.json
     * and temp files never count as reports.
     */
    private val name = Regex("[0-9a-f-]{36}\\.json")

    private fun files(): List<File> = (root.listFiles() ?: emptyArray<File>())
        .filter { name.matches(it.name) }

    @Synchronized
    fun enqueue(report: JSONObject, owner: Long, now: Long) {
        root.mkdirs()
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(
            "${report.optString("title")}${report.optString("code")}${report.optString("types")}${report.optString("frames")}"
                .toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it) }
        val seen = File(root, "seen.json")
        val history = read(seen) ?: JSONObject()
        val key = "$owner:$fingerprint"
        // Skip a report already seen for this owner within the last 15 minutes. Reports without
        // frames, such as playback quality reports, are each kept.
        if (report.has("frames") && history.has(key) && (now - history.optLong(key)) in 0..<900_000L) return
        val stored = JSONObject(report.toString()).put("ownerUid", owner)
        val id = report.getString("id")
        // The stored JSON may be at most 14,000 bytes, the bound pending uses when reading;
        // otherwise require throws and nothing is written.
        require(name.matches("$id.json") && stored.toString().toByteArray().size <= 14_000)
        atomic(File(root, "$id.json"), stored)
        history.put(key, now)
        // Only the 64 newest history entries by time survive.
        val keep = history.keys().asSequence().sortedByDescending { history.optLong(it) }.take(64).toList()
        atomic(seen, JSONObject().apply { for (k in keep) put(k, history.get(k)) })
        // Keeps the 40 most recently modified report files.
        files().sortedByDescending { it.lastModified() }.drop(40).forEach { it.delete() }
    }

    @Synchronized
    fun pending(owner: Long, now: Long): List<JSONObject> {
        if (owner <= 0) return emptyList()
        // Oldest first. Every file is checked and pruned before two are taken; 604,800,000 ms is
        // seven days.
        return files().sortedBy { it.lastModified() }.mapNotNull { file ->
            val value = file.takeIf { it.length() <= 14_000 }?.let(::read)
            // Unreadable, oversized or expired reports are removed; other owners' reports stay.
            if (value != null && now - value.optLong("time") <= 604_800_000) {
                value.takeIf { it.optLong("ownerUid") == owner }
            } else {
                file.delete().let { null }
            }
        }.take(2)
    }

    @Synchronized
    fun acknowledge(owner: Long, ids: Set<String>) {
        ids.forEach { id ->
            if (!name.matches("$id.json")) return@forEach
            val file = File(root, "$id.json")
            if (name.matches(file.name) && read(file)?.optLong("ownerUid") == owner) file.delete()
        }
    }

    @Synchronized
    fun clear() {
        files().forEach { it.delete() }
        File(root, "seen.json").delete()
    }

    private fun read(file: File) = runCatching { JSONObject(file.readText()) }.getOrNull()

    private fun atomic(target: File, json: JSONObject) {
        // If the rename fails, check throws and finally removes the temp file.
        val temp = File.createTempFile("diagnostic-", ".tmp", root)
        try {
            temp.writeText(json.toString()); check(temp.renameTo(target))
        } finally {
            temp.delete()
        }
    }
}
