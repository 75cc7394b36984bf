/*
 * Describes one Texas move and serializes it into a JSON request body, sending key under the name
 * requestKey.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

data class TexasOperation(
    val action: String,
    val amount: Long,
    val roundId: Long,
    val key: String,
) {
    fun body(): JSONObject = JSONObject()
        .put("action", action)
        .put("amount", amount)
        .put("roundId", roundId)
        .put("requestKey", key)
}
