/*
 * Derives lottery helpers: an owner key from an account, a check whether a status and message mark
 * a final failure, and a SHA-256 hex hash of a spec's canonical JSON.
 */
package de.brasatra.hdsky.model

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * accountId wins over hdskyUid, and the result is an empty string when neither is positive or the
 * account is null.
 */
fun lotteryOwner(account: Account?): String = when {
    (account?.accountId ?: 0L) > 0L -> "account:${account!!.accountId}"
    (account?.hdskyUid ?: 0L) > 0L -> "hdsky:${account!!.hdskyUid}"
    else -> ""
}

/**
 * Either listed phrase in the message keeps these statuses non-definitive.
 */
fun lotteryDefinitiveFailure(status: Int, message: String): Boolean =
    status in listOf(400, 403, 404, 409) &&
        !message.contains("处理中") &&
        !message.contains("正在处理")

/** Canonical JSON form with sorted object keys, so equal specs hash alike. */
private fun lotterySpecHashCanonical(v: Any?): String {
    if (v == null || v == JSONObject.NULL) return "null"

    if (v is JSONObject) {
        return v.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            "${JSONObject.quote(key)}:${lotterySpecHashCanonical(v.opt(key))}"
        }
    }

    if (v is JSONArray) {
        return (0 until v.length()).joinToString(",", "[", "]") { idx ->
            lotterySpecHashCanonical(v.opt(idx))
        }
    }

    if (v is String) return JSONObject.quote(v)

    return v.toString()
}

fun lotterySpecHash(spec: JSONObject): String {
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest(lotterySpecHashCanonical(spec).toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving 64 characters.
    return bytes.joinToString("") { b -> "%02x".format(b) }
}
