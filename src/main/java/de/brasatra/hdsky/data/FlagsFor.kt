/*
 * Collects each item's UserData object keyed by item id, either in batches for the given ids or by
 * paging through every movie, series and video, keeping insertion order.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

internal suspend fun EmbyHybridRepository.flagsFor(ids: List<String>?, session: EmbySession): LinkedHashMap<String, JSONObject> {
    val result = LinkedHashMap<String, JSONObject>()
    // Ids go out 100 per request to match the Limit, so 250 ids take three calls of 100, 100 and
    // 50.
    if (ids != null) for (part in ids.chunked(100)) {
        val response = api.hybridRaw(session, "Users/${session.userId}/Items", flagParams + mapOf("Ids" to part.joinToString(","), "Limit" to "100"))
        // An item without UserData maps to an empty object, and a repeated id overwrites its value
        // but keeps its first position.
        response.getJSONArray("Items").objects().forEach { item -> result[item.getString("Id")] = item.optJSONObject("UserData") ?: JSONObject() }
    } else {
        // Without explicit ids, page through the whole library.
        var offset = 0
        // Starting at 1 forces one request before the real total is known.
        var total = 1
        while (offset < total) {
            val response = api.hybridRaw(
                session, "Users/${session.userId}/Items",
                flagParams + mapOf("IncludeItemTypes" to "Movie,Series,Video", "Limit" to "1000", "StartIndex" to offset.toString(), "SortBy" to "SortName", "SortOrder" to "Ascending"),
            )
            val page = response.getJSONArray("Items").objects()
            // When the count is absent, the page size is taken as the total.
            total = response.optInt("TotalRecordCount", page.size)
            // Rejects totals above 200,000, and an empty page while offset is still below total,
            // which would otherwise loop forever.
            require(total <= 200_000 && (page.isNotEmpty() || offset >= total)) { "个人状态分页不完整" }
            page.forEach { item -> result[item.getString("Id")] = item.optJSONObject("UserData") ?: JSONObject() }
            offset += page.size
        }
    }
    return result
}
