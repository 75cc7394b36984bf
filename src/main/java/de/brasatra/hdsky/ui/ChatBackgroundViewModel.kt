/*
 * Keeps the chat background state (selected id, decoded bitmap, mask, busy flag, error message) in
 * a StateFlow and persists the choice in SharedPreferences. In light mode every preference key
 * gets a "light_" prefix, so each mode keeps its own id, custom file and mask. select and
 * importImage decode or copy images on Dispatchers.IO inside viewModelScope, and a shared version
 * counter lets only the newest request publish its result. A preference listener reloads the
 * background when the active mode's keys change.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Holds the chat background state and loads or imports the selected image. */
class ChatBackgroundViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("chat_background", Context.MODE_PRIVATE)
    /**
     * light starts false, so the initial mask comes from the unprefixed "mask" key with the dark
     * default.
     */
    private val mutable = MutableStateFlow(ChatBackgroundState(mask = chatMask(prefs.getFloat("mask", .2f))))
    val state: StateFlow<ChatBackgroundState> = mutable.asStateFlow()
    /**
     * Each select or import takes a new token from this counter. A coroutine whose token is no
     * longer current drops its result, so a slow earlier load cannot overwrite a newer choice.
     */
    private var version = 0
    private var light = false
    private fun key(name: String) = if (light) "light_$name" else name
    private val defaultId get() = if (light) "DaySea" else "default"

    fun setMode(value: Boolean) {
        // A "default" selection leaves bitmap null, so in that case this check never returns early
        // and each call reloads.
        if (light == value && state.value.bitmap != null) return
        light = value
        mutable.update { it.copy(mask = chatMask(prefs.getFloat(key("mask"), if (light) 0f else .2f))) }
        select(prefs.getString(key("id"), defaultId).orEmpty())
    }

    /**
     * key() is evaluated when the callback runs, so edits to the other mode's keys are ignored.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        // Only the active theme mode can replace the visible background.
        if (changed == key("id") || changed == key("custom")) select(prefs.getString(key("id"), defaultId).orEmpty())
        if (changed == key("mask")) mutable.update { it.copy(mask = chatMask(prefs.getFloat(key("mask"), 0f))) }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
        select(prefs.getString(key("id"), "default").orEmpty())
    }

    /**
     * The listener is kept in a field because SharedPreferences holds registered listeners only
     * weakly.
     */
    override fun onCleared() = prefs.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Both the stored value and the published value pass through chatMask, so storage and state
     * agree.
     */
    fun mask(value: Float) {
        val saved = chatMask(value)
        prefs.edit().putFloat(key("mask"), saved).apply()
        mutable.update { it.copy(mask = saved) }
    }

    fun select(id: String) {
        // Unknown ids return without touching state or the counter.
        if (id !in chatBackgroundNames && id != "custom") return
        // Example: select("Forest") gets token 1 and select("Ocean") gets token 2. If Forest
        // finishes last, 1 != 2, so it is discarded.
        val token = ++version
        mutable.update { it.copy(busy = true, message = "") }
        viewModelScope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // Decode stored images off the UI thread; a missing picker file is a failed update.
                    if (id == "default") null
                    else if (id == "custom") checkNotNull(BitmapFactory.decodeFile(prefs.getString(key("custom"), ""))) { "背景文件无法读取" }
                    else checkNotNull(BitmapFactory.decodeResource(getApplication<Application>().resources, when (id) {
                        "Forest" -> R.drawable.chat_background_forest
                        "Ocean" -> R.drawable.chat_background_ocean
                        "Violet" -> R.drawable.chat_background_violet
                        "DaySea" -> R.drawable.chat_background_day_sea
                        "DayBamboo" -> R.drawable.chat_background_day_bamboo
                        "DayPearl" -> R.drawable.chat_background_day_pearl
                        else -> R.drawable.chat_background_rose
                    })) { "背景无法加载" }
                }
                // The id is persisted only after a successful decode, so a failed load keeps the
                // previous saved choice.
                if (token == version) {
                    prefs.edit().putString(key("id"), id).apply()
                    mutable.update { it.copy(id = id, bitmap = bitmap, busy = false) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == version)
                    mutable.update { it.copy(busy = false, message = error.message.orEmpty()) }
            }
        }
    }

    fun importImage(uri: Uri) {
        // Any pending select or import blocks a new import.
        if (state.value.busy) return
        val token = ++version
        mutable.update { it.copy(busy = true, message = "") }
        viewModelScope.launch {
            try {
                // Preserve the current background until validated copy and persistence both complete.
                val copy = withContext(Dispatchers.IO) { importChatImage(getApplication(), uri) }
                if (token != version) return@launch
                // commit() is synchronous, so the new path is stored before select reads it. A
                // false result throws, which is reported by the catch below.
                check(prefs.edit().putString(key("custom"), copy.path).commit()) { "无法保存设置" }
                mutable.update { it.copy(busy = false) }
                // This call bumps the version again, so the decode runs under a fresh token.
                select("custom")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == version)
                    mutable.update { it.copy(busy = false, message = error.message ?: "导入失败，保留原背景") }
            }
        }
    }
}
