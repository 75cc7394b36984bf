/*
 * Holds two game-chat flags as observable state flows, backed by a private preferences file: open,
 * which defaults to true, and collapsed, which defaults to false. initialize loads the saved
 * values. Until it has run, prefs is null, so the setters change only the in-memory flows and
 * nothing is written.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the game chat is open and whether it is collapsed, kept across restarts. */
object ChatVisibilityStore {
    private var prefs: SharedPreferences? = null
    private val mutableOpen = MutableStateFlow(true)
    private val mutableCollapsed = MutableStateFlow(false)
    val open: StateFlow<Boolean> = mutableOpen.asStateFlow()
    val collapsed: StateFlow<Boolean> = mutableCollapsed.asStateFlow()

    fun initialize(context: Context) {
        // Takes the application context, so this process-wide object keeps no reference to an
        // activity.
        val store = context.applicationContext.getSharedPreferences("chat_visibility", Context.MODE_PRIVATE)
        prefs = store
        mutableOpen.value = store.getBoolean("open", true)
        mutableCollapsed.value = store.getBoolean("collapsed", false)
    }

    fun setOpen(value: Boolean) {
        prefs?.edit()?.putBoolean("open", value)?.apply()
        mutableOpen.value = value
    }

    fun setCollapsed(value: Boolean) {
        prefs?.edit()?.putBoolean("collapsed", value)?.apply()
        mutableCollapsed.value = value
    }
}
