/*
 * Converts a JSON claim response into a result, clamping negative amounts to zero.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

fun parseEmbySilverDropClaimResult(result: JSONObject): EmbySilverDropClaimResult {
    val claimed = result.optBoolean("claimed", false)
    val amount = result.optLong("amount", 0L).coerceAtLeast(0L)
    return EmbySilverDropClaimResult(
        amount = amount,
        claimed = claimed,
        dailyLimitReached = result.optBoolean(
            "dailyLimitReached",
            result.has("claimed") && result.has("amount") && !claimed && amount == 0L
        )
    )
}
