/*
 * Converts a JSON array of Texas history into GameHistoryEntry values, accepting both plain
 * strings and objects; a null array yields an empty list.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameHistoryEntry
import org.json.JSONArray

internal fun parseTexasHistory(values: JSONArray?): List<GameHistoryEntry> {
    val entries = buildList {
        for (index in 0 until (values?.length() ?: 0)) {
            val value = values?.optJSONObject(index)
            // A non-object element becomes a text entry, with the literal "null" and blank text
            // skipped; for example, " Won 200 " at index 3 becomes id texas-text-3 with the
            // trimmed text as its only detail.
            if (value == null) {
                values?.optString(index)?.takeUnless { it == "null" }.orEmpty().trim().takeIf(String::isNotEmpty)?.let { text ->
                    add(GameHistoryEntry("texas-text-$index", text, "点击查看详情", listOf(text)))
                }
                continue
            }
            // A missing key reads as blank, so the id falls back from id to a positive roundId to
            // history-<index>; for example, roundId 0 at index 2 gives texas-history-2.
            val id = value.optString("id").takeUnless { it == "null" || it.isBlank() }
                ?: value.optLong("roundId").takeIf { it > 0 }?.toString()
                ?: "history-$index"
            val title = value.optString("title").takeUnless { it == "null" || it.isBlank() } ?: "德州扑克 #$id"
            add(
                GameHistoryEntry(
                    id = "texas-$id",
                    title = title,
                    summary = value.optString("summary").takeUnless { it == "null" }.orEmpty(),
                    details = buildList {
                        val detailValues = value.optJSONArray("details")
                        for (detailIndex in 0 until (detailValues?.length() ?: 0)) {
                            // Blank and "null" details are dropped, and the rest are kept
                            // untrimmed.
                            detailValues?.optString(detailIndex)?.takeUnless { it.isBlank() || it == "null" }?.let {
                                add(it)
                            }
                        }
                    },
                    participated = value.optBoolean("participated", false),
                ),
            )
        }
    }
    // Only the first entry for each id is kept, so objects repeating a roundId collapse into one.
    return entries.distinctBy { it.id }
}
