/*
 * Sends a summary-phase request with the session's server URL, user id, access token and the base
 * snapshot's version, returning the raw reply.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

internal suspend fun EmbyHybridRepository.refreshResponse(session: EmbySession, base: HybridSnapshot): JSONObject = exchange(
    JSONObject().put("phase", "summary").put("serverUrl", session.serverUrl).put("userId", session.userId)
        .put("accessToken", session.accessToken).put("version", base.version),
)
