/*
 * Persists an Emby login session and cloud-sync metadata in SharedPreferences. persistSession and
 * restoreSession round-trip the server URL, token and user fields. The owner uid, the cloud
 * updated-at time and a suppressed-restore uid sit under separate keys that clearSession leaves
 * untouched. Every write uses apply, so it is visible to reads at once and written to disk later.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbySession

class EmbySessionStore(
    private val preferences: SharedPreferences,
) {
    /**
     * Returns null unless the token, server URL and user id are all non-blank and
     * isAllowedEmbyServerUrl accepts the URL. The stored login username is not used here.
     */
    fun restoreSession(): EmbySession? {
        val token = preferences.getString(KEY_TOKEN, "").orEmpty()
        val serverUrl = serverUrl()
        val userId = preferences.getString(KEY_USER_ID, "").orEmpty()
        val userName = preferences.getString(KEY_USER_NAME, "").orEmpty()
        if (token.isBlank() || serverUrl.isBlank() || userId.isBlank()) return null
        return if (isAllowedEmbyServerUrl(serverUrl)) {
            EmbySession(serverUrl, token, userId, userName, "hdsky-android")
        } else {
            null
        }
    }

    /**
     * username is the login name, stored apart from the session's userName. The timestamp is
     * written only when updatedAtMs is non-null, in a second edit after the session fields.
     */
    fun persistSession(value: EmbySession, username: String, updatedAtMs: Long? = null) {
        preferences.edit()
            .putString(KEY_SERVER_URL, value.serverUrl)
            .putString(KEY_USERNAME, username)
            .putString(KEY_TOKEN, value.accessToken)
            .putString(KEY_USER_ID, value.userId)
            .putString(KEY_USER_NAME, value.userName)
            .apply()
        updatedAtMs?.let(::setCloudUpdatedAt)
    }

    fun clearSession() {
        preferences.edit()
            .remove(KEY_SERVER_URL)
            .remove(KEY_USERNAME)
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .apply()
    }

    fun serverUrl(): String = preferences.getString(KEY_SERVER_URL, "").orEmpty()

    fun username(): String = preferences.getString(KEY_USERNAME, "").orEmpty()

    /**
     * Returns 0 when no owner has been bound.
     */
    fun ownerUid(): Long = preferences.getLong(KEY_CLOUD_OWNER_UID, 0L)

    fun cloudUpdatedAt(): Long = preferences.getLong(KEY_CLOUD_UPDATED_AT, 0L)

    fun bindOwner(uid: Long) {
        preferences.edit().putLong(KEY_CLOUD_OWNER_UID, uid).apply()
    }

    /**
     * Defaults to the current wall-clock time in milliseconds.
     */
    fun markChanged(now: Long = System.currentTimeMillis()) = setCloudUpdatedAt(now)

    fun setCloudUpdatedAt(value: Long) {
        // Negative values are stored as 0, the same value cloudUpdatedAt returns when nothing is
        // stored.
        preferences.edit().putLong(KEY_CLOUD_UPDATED_AT, value.coerceAtLeast(0L)).apply()
    }

    fun suppressRestore(uid: Long) {
        preferences.edit().putLong(KEY_SUPPRESSED_UID, uid).apply()
    }

    fun clearRestoreSuppression() {
        preferences.edit().remove(KEY_SUPPRESSED_UID).apply()
    }

    /**
     * With no suppression stored, the default 0 is compared, so a uid of 0 reads as suppressed.
     */
    fun isRestoreSuppressed(uid: Long): Boolean =
        preferences.getLong(KEY_SUPPRESSED_UID, 0L) == uid

    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_USERNAME = "username"
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_CLOUD_OWNER_UID = "cloud_owner_uid"
        const val KEY_CLOUD_UPDATED_AT = "cloud_updated_at"
        const val KEY_SUPPRESSED_UID = "cloud_restore_suppressed_uid"
    }
}
