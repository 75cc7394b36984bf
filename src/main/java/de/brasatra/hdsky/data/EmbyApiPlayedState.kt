/*
 * Marks an item played with a POST carrying an empty JSON object, or unplayed with a bodyless
 * DELETE, on the user's PlayedItems path.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

internal suspend fun EmbyApi.setPlayedState(
    session: EmbySession,
    itemId: String,
    played: Boolean,
): JSONObject = request(
    url = endpoint(session.serverUrl, "Users/${session.userId}/PlayedItems/$itemId"),
    method = if (played) "POST" else "DELETE",
    body = if (played) JSONObject() else null,
    session = session,
)
