/*
 * Builds a TV login code and its expiry time from JSON, and throws on invalid input instead of
 * returning a partial value.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

data class TvLoginDetails(
    val code: String,
    val expiresAtMs: Long,
) {
    /**
     * Leaves out both fields, so printing an instance never shows the code.
     */
    override fun toString(): String = "TvLoginDetails"

    companion object {
        fun parse(root: JSONObject): TvLoginDetails {
            val code = root.opt("code") as? String
            val expiresAtMs = root.optLong("expiresAtMs")
            // Throws IllegalArgumentException if the code is missing, is not a string or fails
            // tvLoginCode, or if expiresAtMs is zero or less; optLong gives 0 when the key is
            // absent.
            require(
                code != null &&
                    tvLoginCode.matches(code) &&
                    expiresAtMs > 0,
            )
            return TvLoginDetails(code, expiresAtMs)
        }
    }
}
