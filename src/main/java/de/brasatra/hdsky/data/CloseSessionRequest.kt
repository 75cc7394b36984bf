/*
 * Sends a close request for the token; any thrown failure becomes a failed Result.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

internal suspend fun EmbyCatalogRepository.closeSession(token: String): Result<JSONObject> = runCatching {
    request("close", token) }
