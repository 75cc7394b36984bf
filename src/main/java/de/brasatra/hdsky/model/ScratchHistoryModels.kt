/*
 * Parses the scratch-history JSON into a ScratchHistoryPage of totals and records, throwing
 * IllegalStateException if the history object or its records array is absent.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

fun parseScratchHistory(root: JSONObject): ScratchHistoryPage {
    val history = root.optJSONObject("history")
        ?: throw IllegalStateException("刮卡记录响应不完整")
    val rows = history.optJSONArray("records")
        ?: throw IllegalStateException("刮卡记录列表缺失")
    val records = mutableListOf<ScratchHistoryRecord>()
    for (index in 0 until rows.length()) {
        // Entries that are not objects are skipped rather than failing the page.
        val row = rows.optJSONObject(index) ?: continue
        records.add(
            ScratchHistoryRecord(
                id = row.optLong("id"),
                status = row.text("status"),
                atMs = row.optLong("atMs"),
                opened = row.optInt("opened"),
                net = row.optLong("net"),
                positions = row.text("positions"),
                prizes = row.text("prizes")
            )
        )
    }
    // A missing total makes getLong throw. Records with non-positive ids are dropped, and a
    // repeated id keeps its first record. A cursor that is not all digits becomes null.
    return ScratchHistoryPage(
        cardCount = history.getLong("cardCount"),
        cells = history.getLong("cells"),
        net = history.getLong("net"),
        records = records.filter { it.id > 0L }.distinctBy { it.id },
        nextCursor = history.text("nextCursor").takeIf { it.matches(Regex("[0-9]+")) }
    )
}


/**
 * Maps JSON null and missing keys to an empty string instead of the text optString can return for
 * null.
 */
private fun JSONObject.text(name: String) =
    if (isNull(name)) "" else optString(name)
