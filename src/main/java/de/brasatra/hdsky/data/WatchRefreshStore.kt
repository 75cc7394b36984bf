/*
 * Stores one WatchCheckpoint per server and user in SharedPreferences, with each field under its
 * own key. Keys are prefixed with a SHA-256 hex digest of the server URL and user id. load uses
 * the WatchCheckpoint defaults for any key that is missing.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbySession
import java.security.MessageDigest

class WatchRefreshStore(private val prefs: SharedPreferences) {
    private fun key(session: EmbySession): String {
        // Trailing slashes are trimmed, so a server URL with or without a final slash maps to the
        // same prefix.
        val raw = "${session.serverUrl.trimEnd('/')}|${session.userId}"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun load(session: EmbySession): WatchCheckpoint {
        val key = key(session)
        return WatchCheckpoint(
            checkedAt = prefs.getLong("$key.checked", 0),
            signature = prefs.getString("$key.signature", "") ?: "",
            fullAt = prefs.getLong("$key.full", 0),
            failures = prefs.getInt("$key.failures", 0),
            retryAt = prefs.getLong("$key.retry", 0),
            pending = prefs.getBoolean("$key.pending", false),
        )
    }

    fun save(session: EmbySession, value: WatchCheckpoint) {
        val key = key(session)
        // All six fields go into one edit, so apply commits them together and never mixes old and
        // new values.
        prefs.edit()
            .putLong("$key.checked", value.checkedAt)
            .putString("$key.signature", value.signature)
            .putLong("$key.full", value.fullAt)
            .putInt("$key.failures", value.failures)
            .putLong("$key.retry", value.retryAt)
            .putBoolean("$key.pending", value.pending)
            .apply()
    }
}
