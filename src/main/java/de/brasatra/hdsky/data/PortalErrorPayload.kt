/*
 * Pulls an error code and a user-facing message out of a portal error response. Top-level keys are
 * checked first, then the nested result object.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

internal fun portalErrorCode(root: JSONObject): String {
    var code = root.errorText("code")
    if (code.isBlank()) {
        code = (root.optJSONObject("result")?.errorText("code")).orEmpty()
    }
    return code
}

internal fun portalErrorMessage(root: JSONObject, status: Int): String {
    val result = root.optJSONObject("result")
    return listOf(
        root.errorText("error"),
        result?.errorText("text").orEmpty(),
        result?.errorText("error").orEmpty(),
        root.errorText("message")
    ).firstOrNull { it.isNotBlank() }
        ?: run {
            val code = portalErrorCode(root)
            // Reached only when all four text fields are blank. daily_limit_reached gets its own
            // message; any other code reports the given status, so 500 yields the generic failure
            // text ending in (500).
            if (code == "daily_limit_reached") {
                "今日兑换额度已用完，请在北京时间明日 0 点后再试。"
            } else {
                "服务器请求失败 ($status)"
            }
        }
}

private fun JSONObject.errorText(key: String): String {
    // Non-string values and the literal text null, in any case, count as empty, so a JSON null or
    // a number never becomes a message.
    return (opt(key) as? String)
        ?.trim()
        ?.takeUnless { it.equals("null", ignoreCase = true) }
        .orEmpty()
}
