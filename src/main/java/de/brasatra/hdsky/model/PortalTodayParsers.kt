/*
 * Builds TodayInfo from a loosely typed JSON object, where numbers may arrive as text and the drop
 * quota is either shared or split by channel. parseTodayInfo reads every number through longValue.
 * When no shared quota is sent, it pulls the per-channel counts out of the remaining-drops text
 * with remainingDropCount.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

// Today info counts as loaded only if at least one of these keys carries a value.
private val TODAY_INFO_KEYS = setOf(
    "income", "expense", "net", "freeSpins", "freeSpinLimit", "randomDropTotal",
    "randomDropThreshold", "remainingDrops", "medalDurations", "randomDropQuota",
)

fun parseTodayInfo(item: JSONObject?): TodayInfo {
    // A missing object, or one whose known keys are all absent or null, gives the default
    // TodayInfo.
    if (item == null || TODAY_INFO_KEYS.none { item.has(it) && !item.isNull(it) }) {
        return TodayInfo()
    }
    val q = item.optJSONObject("randomDropQuota")
    // A missing or negative remaining count becomes null, which means there is no shared quota.
    val remaining = q?.optInt("remaining", -1)?.takeIf { it >= 0 }
    val inc = item.longValue("income")
    val exp = item.longValue("expense")
    val net = item.longValue("net")
    val remainText = item.optString("remainingDrops", "")
    // The shared quota wins; otherwise the text sent is used, and a blank one gets a fixed
    // default.
    val remainingDrops = remaining?.let { "聊天与游戏共享 · 剩余 $it 次" }
        ?: remainText.ifBlank { "聊天 3 · 游戏 3" }
    return TodayInfo(
        available = true, income = inc, expense = exp, net = net, remainingDrops = remainingDrops,
        freeSpins = item.longValue("freeSpins").coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(), freeSpinLimit = item.longValue("freeSpinLimit", 10).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        randomDropTotal = item.longValue("randomDropTotal").coerceAtLeast(0), randomDropThreshold = item.longValue("randomDropThreshold", 2000).coerceAtLeast(1),
        medalDurations = (if (item.isNull("medalDurations")) "无" else item.optString("medalDurations", "无")).takeIf { it.isNotBlank() } ?: "无",
        sharedDropsRemaining = remaining, sharedDropsResetAtMs = q?.optLong("resetsAtMs") ?: 0L,
        chatDropsRemaining = remaining ?: remainingDropCount(remainText, "聊天"),
        gameDropsRemaining = remaining ?: remainingDropCount(remainText, "游戏"),
    )
}

/**
 * Finds the label, an optional colon and the token after it, and only an all-digit token counts.
 * For "聊天 3 · 游戏 3" with label 游戏 this returns 3, while a non-numeric token gives null.
 */
fun remainingDropCount(text: String?, label: String): Int? =
    """${Regex.escape(label)}\s*[:：]?\s*([^\s·，,;；]+)""".toRegex().find(text ?: "")?.groupValues?.get(1)
        ?.takeIf { it.matches(Regex("[0-9]+")) }?.toIntOrNull()

// Reads a number that may be sent as text with ASCII or full-width thousands separators.
private fun JSONObject.longValue(key: String, fallback: Long = 0L): Long {
    // optString also gives a number's text, so both "1,234" and 1234 give 1234, and anything
    // unparsable gives the fallback.
    val text = optString(key, "")
    return text.replace(",", "").replace("，", "").trim().toLongOrNull() ?: fallback
}
