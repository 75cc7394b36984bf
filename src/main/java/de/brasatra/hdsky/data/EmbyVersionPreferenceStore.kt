/*
 * Remembers the media source a user last chose for a group of media, one entry per server, user
 * and group. load and save derive the same hashed key, so each save overwrites that group's
 * earlier entry, and load reads it back as JSON.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.security.MessageDigest

// Stable hex SHA-256 key built from server, user and media group.
fun versionPreferenceKey(session: EmbySession, item: EmbyMediaItem): String {
    // Trailing slashes are trimmed so "host/" and "host" share a key, and the NUL separator keeps
    // ("ab","c") apart from ("a","bc").
    val rawKey = listOf(session.serverUrl.trimEnd('/'), session.userId, mediaGroupKey(item)).joinToString("\u0000")
    return MessageDigest.getInstance("SHA-256")
        .digest(rawKey.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * Remembered version per media group (versionPreferenceKey) in emby_local_versions:
 * {itemId, seriesId, mediaSourceId}.
 */
class EmbyVersionPreferenceStore(private val preferences: android.content.SharedPreferences) {
    /**
     * Gives null when no entry exists or the stored text is not valid JSON; absent fields read
     * back as empty strings.
     */
    fun load(session: EmbySession, item: EmbyMediaItem): EmbyVersionPreference? =
        preferences.getString(versionPreferenceKey(session, item), null)?.let { raw ->
            runCatching { org.json.JSONObject(raw) }.getOrNull()?.let {
                EmbyVersionPreference(it.optString("itemId"), it.optString("seriesId"), it.optString("mediaSourceId"))
            }
        }

    fun save(session: EmbySession, item: EmbyMediaItem, mediaSourceId: String) {
        preferences.edit().putString(
            versionPreferenceKey(session, item),
            org.json.JSONObject()
                .put("itemId", item.id)
                .put("seriesId", item.seriesId)
                .put("mediaSourceId", mediaSourceId)
                .toString()
        ).apply()
    }
}
