/*
 * Holds a resume position and the time it was played, and serializes them to a JSONObject with the
 * keys id, position and playedAt.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

data class EmbyResumeDate(val id: String, val position: Long, val playedAt: Long) {
  fun json(): JSONObject = JSONObject().put("id", id).put("position", position).put("playedAt", playedAt)
}
