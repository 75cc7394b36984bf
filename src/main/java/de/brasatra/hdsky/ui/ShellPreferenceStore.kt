/*
 * Keeps the shell layout preferences in a private SharedPreferences file and mirrors them in a
 * StateFlow for observers. The constructor reads every key once to seed the flow, using a default
 * wherever a key is missing. Each setter publishes a copied ShellPreferences to the flow first,
 * then writes that one key with apply(), which persists in the background. Callers share one
 * process-wide instance obtained through get().
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ShellPreferenceStore private constructor(context: Context) {
    /**
     * The application context is used because the single instance outlives the context of whoever
     * first calls get().
     */
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(ShellPreferences(
        navigation = runCatching { NavigationStyle.valueOf(prefs.getString(KEY_NAV, NavigationStyle.BOTTOM.name)!!) }.getOrDefault(NavigationStyle.BOTTOM),
        anchor = MenuAnchor(
            prefs.getFloat(KEY_X, 0f),
            prefs.getFloat(KEY_Y, 0.12f)
        ).sanitized(),
        playbackMiniApp = prefs.getBoolean(KEY_PLAYBACK, true),
        chatGameNotices = prefs.getBoolean(KEY_CHAT_GAME_NOTICES, true),
        iconStyle = FloatingIconStyle.fromId(prefs.getString(KEY_ICON_STYLE, null))
    ))
    val state: StateFlow<ShellPreferences> = mutable.asStateFlow()
    fun setChatGameNotices(enabled: Boolean) {
        mutable.value = mutable.value.copy(chatGameNotices = enabled)
        prefs.edit().putBoolean(KEY_CHAT_GAME_NOTICES, enabled).apply()
    }


    fun iconStyle(style: FloatingIconStyle) {
        mutable.value = mutable.value.copy(iconStyle = style)
        prefs.edit().putString(KEY_ICON_STYLE, style.id).apply()
    }

    fun navigation(style: NavigationStyle) {
        mutable.value = mutable.value.copy(navigation = style)
        prefs.edit().putString(KEY_NAV, style.name).apply()
    }

    fun position(anchor: MenuAnchor) {
        // The sanitized anchor is both published and stored, so the flow and the file hold the
        // same coordinates.
        val safe = anchor.sanitized()
        mutable.value = mutable.value.copy(anchor = safe)
        prefs.edit().putFloat(KEY_X, safe.x).putFloat(KEY_Y, safe.y).apply()
    }

    fun playbackMiniApp(enabled: Boolean) {
        mutable.value = mutable.value.copy(playbackMiniApp = enabled)
        prefs.edit().putBoolean(KEY_PLAYBACK, enabled).apply()
    }

    companion object {
        private const val FILE = "shell_layout_v1"
        private const val KEY_NAV = "navigation"
        private const val KEY_X = "anchor_x"
        private const val KEY_Y = "anchor_y"
        private const val KEY_PLAYBACK = "playback_mini_app"
        private const val KEY_CHAT_GAME_NOTICES = "chat_game_notices"
        private const val KEY_ICON_STYLE = "icon_style"

        @Volatile private var instance: ShellPreferenceStore? = null
        fun get(context: Context): ShellPreferenceStore = instance ?: synchronized(this) {
            // The second check inside the lock stops two racing threads from each building a
            // store. The context is only used on the first call.
            instance ?: ShellPreferenceStore(context).also { instance = it }
        }
    }
}
