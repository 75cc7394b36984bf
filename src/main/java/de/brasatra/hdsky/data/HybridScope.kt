/*
 * Accepts a root manifest only for an unrestricted scope with schema version 1 and an exactly
 * matching server key and root id set.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

/** 仅在无限制范围下，且服务器与根清单完全一致时放行 */
data class HybridScope(val serverKey: String, val roots: Set<String>, val unrestricted: Boolean) {
    fun permits(root: JSONObject): Boolean = unrestricted &&
        root.optInt("schemaVersion") == 1 &&
        root.optString("serverKey") == serverKey &&
        root.optJSONArray("rootIDs").strings().toSet() == roots
}
