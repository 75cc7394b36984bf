/*
 * Adds an item to the session user's favorites with a POST that carries an empty JSON object, or
 * removes it with a DELETE that has no body, on the same path.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

internal suspend fun EmbyApi.setFavoriteState(
    session: EmbySession,
    itemId: String,
    favorite: Boolean,
): JSONObject = request(
    url = endpoint(session.serverUrl, "Users/${session.userId}/FavoriteItems/$itemId"),
    method = if (favorite) "POST" else "DELETE",
    body = if (favorite) JSONObject() else null,
    session = session,
)
