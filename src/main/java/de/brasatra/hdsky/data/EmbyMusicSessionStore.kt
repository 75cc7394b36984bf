/*
 * Saves an Emby login to SharedPreferences under five keys and rebuilds it later. persistSession
 * and clearSession write or remove all five keys together. restoreSession returns a session only
 * when the token, server URL and user id are all present and the URL passes isValidEmbyServerUrl.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences

import de.brasatra.hdsky.model.EmbySession

class EmbyMusicSessionStore(private val preferences: SharedPreferences) {
    fun restoreSession(): EmbySession? {
        val accessToken = preferences.getString(KEY_TOKEN, "").orEmpty()
        val serverUrl = serverUrl()
        val userId = preferences.getString(KEY_USER_ID, "").orEmpty()
        val userName = preferences.getString(KEY_USER_NAME, "").orEmpty()
        // A blank userName does not block restoring. The separately stored login username is never
        // put into the session.
        if (accessToken.isBlank() || serverUrl.isBlank() || userId.isBlank() || !isValidEmbyServerUrl(serverUrl)) {
            return null
        }
        return EmbySession(serverUrl, accessToken, userId, userName, "hdsky-android")
    }

    fun persistSession(value: EmbySession, username: String) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit()
            .putString(KEY_SERVER_URL, value.serverUrl)
            .putString(KEY_USERNAME, username)
            .putString(KEY_TOKEN, value.accessToken)
            .putString(KEY_USER_ID, value.userId)
            .putString(KEY_USER_NAME, value.userName)
            .apply()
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

    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_USERNAME = "username"
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
    }
}
