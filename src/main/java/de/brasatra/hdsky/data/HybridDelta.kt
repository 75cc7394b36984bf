/*
 * Applies digest-checked pages onto a base entry set keyed by id and yields a new version only
 * when every manifest digest matches locally. The constructor loads the manifest digests into
 * desired and rejects blank or duplicate ids. changed lists the ids still differing. Each append
 * must match the manifest version and the requested ids. finish rebuilds the manifest without its
 * transient flags.
 */
package de.brasatra.hdsky.data

import org.json.JSONArray
import org.json.JSONObject

/** 在下载窗口中合并版本与摘要，只有完整对齐后才提交 */
internal class HybridDelta(base: JSONObject, private val manifest: JSONObject) {
    private val values = base.getJSONArray("entries").objects().associateBy { it.getString("id") }.toMutableMap()
    private val desired = LinkedHashMap<String, String>()
    init {
        require(manifest.optBoolean("available") && manifest.optInt("schemaVersion") == 1)
        manifest.getJSONArray("entries").objects().forEach {
            val digest = it.getString("digest")
            require(digest.isNotBlank() && desired.put(it.getString("id"), digest) == null) { "摘要清单重复" }
        }
    }
    /** 比较完整摘要，返回与本地不一致的条目 id */
    val changed get() = desired.filter { values[it.key]?.optString("digest") != it.value }.keys.toList()
    fun append(page: JSONObject, requested: List<String>) {
        require(page.getString("version") == manifest.getString("version")) { "摘要代次改变" }
        val entries = page.getJSONArray("entries").objects()
        require(entries.size == requested.size && entries.map { it.getString("id") }.toSet() == requested.toSet()) { "摘要分块不完整" }
        // Every digest is checked before any entry is stored, so a rejected page leaves values
        // unchanged.
        entries.forEach { require(it.getString("digest") == desired[it.getString("id")]) { "摘要分块校验失败" } }
        entries.forEach { values[it.getString("id")] = it }
    }
    fun finish(): JSONObject {
        require(desired.all { values[it.key]?.optString("digest") == it.value }) { "摘要尚未完成" }
        val version = JSONObject(manifest.toString())
        listOf("ok", "available", "summaryToken", "updating", "notModified").forEach(version::remove)
        // Entries are written sorted by id, so the output order does not depend on manifest or
        // page order.
        version.put("entries", JSONArray(desired.keys.sorted().map { values.getValue(it) }))
        return version
    }
}
