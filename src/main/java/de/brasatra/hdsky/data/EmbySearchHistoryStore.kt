/*
 * Keeps the history as a JSON array string under one preferences key. add puts the trimmed term
 * first, removes entries equal to it ignoring case, cuts the list to 12 entries and writes it
 * back.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import org.json.JSONArray

/** Recent search terms in emby_preferences, newest first, at most 12, without repeats. */
class EmbySearchHistoryStore(private val preferences: SharedPreferences) {
    fun load(): List<String> = runCatching {
        JSONArray(preferences.getString(KEY, "[]").orEmpty()).strings()
    }.getOrDefault(emptyList())

    fun add(query: String): List<String> {
        val term = query.trim()
        // A blank query leaves the history unchanged and returns the stored list.
        if (term.isBlank()) return load()
        // For example, with ["Dune","Alien"] stored, add(" alien ") gives ["alien","Dune"].
        val next = (listOf(term) + load().filterNot { it.equals(term, ignoreCase = true) }).take(MAX_ENTRIES)
        preferences.edit().putString(KEY, JSONArray(next).toString()).apply()
        return next
    }

    private companion object {
        const val KEY = "emby_search_history"
        const val MAX_ENTRIES = 12
    }
}
