package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrarySection
import org.json.JSONObject

/** 本地保存的摘要快照 */
data class HybridSnapshot(
    val root: JSONObject,
    val sections: List<EmbyLibrarySection>,
    val ids: Set<String>
) { val version: String get() = root.getString("version") }
