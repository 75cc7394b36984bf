/*
 * Keeps per-item audio, subtitle and playback-rate choices as one JSON object in
 * SharedPreferences, keyed by item id. Each persist reads the whole object, replaces one entry and
 * writes it all back.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences

import de.brasatra.hdsky.model.EmbyContentPlaybackPreference

import org.json.JSONObject

class EmbyContentPreferenceStore(private val preferences: SharedPreferences) {

    /**
     * Missing fields read as empty strings and the rate as 1.0. A stored 3.0 is clamped to 2.0 and
     * 0.2 to 0.5. An unknown id gives the default preference.
     */
    fun load(itemId: String): EmbyContentPlaybackPreference =
        read().optJSONObject(itemId)?.let { value ->
            EmbyContentPlaybackPreference(
                preferredAudio = value.optString("audio"),
                preferredSubtitle = value.optString("subtitle"),
                playbackRate = value.optDouble("rate", 1.0).toFloat().coerceIn(0.5f, 2.0f)
            )
        } ?: EmbyContentPlaybackPreference()

    fun persist(itemId: String, value: EmbyContentPlaybackPreference) {
        if (itemId.isBlank()) return
        val values = read()
        values.put(
            itemId,
            JSONObject()
                .put("audio", value.preferredAudio)
                .put("subtitle", value.preferredSubtitle)
                .put("rate", value.playbackRate)
        )
        preferences.edit().putString(KEY_CONTENT_PREFERENCES, values.toString()).apply()
    }

    /**
     * Corrupt stored text reads as an empty object, so the next persist replaces it with only the
     * new entry.
     */
    private fun read(): JSONObject = runCatching {
        JSONObject(preferences.getString(KEY_CONTENT_PREFERENCES, "{}").orEmpty())
    }.getOrElse { JSONObject() }

    private companion object {
        const val KEY_CONTENT_PREFERENCES = "emby_content_playback_preferences"
    }
}
