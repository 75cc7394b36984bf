package de.brasatra.hdsky.ui

import android.content.Context

// The profile switch that turns the watch tab into the HDSky media room (music library); off by default.
private const val EMBY_MUSIC_LIBRARY_PREFERENCES = "emby_music_library"
private const val EMBY_MUSIC_LIBRARY_ENABLED = "enabled"

fun loadEmbyMusicLibraryEnabled(context: Context): Boolean =
    context.getSharedPreferences(EMBY_MUSIC_LIBRARY_PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean(EMBY_MUSIC_LIBRARY_ENABLED, false)

fun saveEmbyMusicLibraryEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(EMBY_MUSIC_LIBRARY_PREFERENCES, Context.MODE_PRIVATE)
        .edit().putBoolean(EMBY_MUSIC_LIBRARY_ENABLED, enabled).apply()
}

@JvmName("saveEmbyMusicLibraryEnabledOn")
fun Context.saveEmbyMusicLibraryEnabled(enabled: Boolean) = saveEmbyMusicLibraryEnabled(this, enabled)
