/*
 * Keeps, per server and user, the order and visibility of the watch libraries in SharedPreferences
 * as a JSON array of id and visible pairs. load merges the stored list with the libraries now
 * offered. persist writes the list back along with a flag that ends the one-time move of the
 * recent-added library to the front.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject

internal class EmbyLibrarySettingsStore(
    private val preferences: SharedPreferences
) {
    fun load(session: EmbySession, available: List<EmbyLibrary>): List<EmbyLibrarySetting> {
        // Returns early without touching preferences.
        if (available.isEmpty()) return emptyList()
        val availableChoices = watchLibraryChoices(available)
        val byId = availableChoices.associateBy(EmbyLibrary::id)
        val raw = preferences.getString(settingsKey(session), null)
        // Unparseable JSON yields an empty list, so every offered library counts as new; stored
        // ids no longer offered are dropped.
        val stored = runCatching {
            raw?.let { JSONArray(it) }?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { item ->
                    byId[item.optString("id")]?.let { EmbyLibrarySetting(it, item.optBoolean("visible", true)) }
                }
            }.orEmpty()
        }.getOrDefault(emptyList())
        val knownIds = stored.map { it.library.id }.toSet()
        // The first stored entry per id wins and keeps its saved place; libraries not yet stored
        // are appended in offered order.
        val merged = stored.distinctBy { it.library.id } +
            availableChoices.filterNot { it.id in knownIds }.map(::EmbyLibrarySetting)
        // The "recently added" library is moved to the front once, then the order is kept as stored
        val ordered = if (preferences.getBoolean(settingsKey(session) + "_recent_first", false)) {
            merged
        } else {
            // sortedBy is stable, so only the recent-added entry moves; persist sets the flag, so
            // later loads keep the stored order.
            merged.sortedBy { if (it.library.id == "hdsky:recent-added") 0 else 1 }.also { persist(session, it) }
        }
        return ordered.ensureAtLeastOneVisible()
    }

    fun persist(session: EmbySession, settings: List<EmbyLibrarySetting>) {
        val array = JSONArray()
        settings.distinctBy { it.library.id }.forEach { setting ->
            array.put(JSONObject().put("id", setting.library.id).put("visible", setting.visible))
        }
        preferences.edit()
            .putString(settingsKey(session), array.toString())
            .putBoolean(settingsKey(session) + "_recent_first", true)
            .apply()
    }

    /**
     * If all are hidden, the first is shown, e.g. [A hidden, B hidden] becomes [A visible, B
     * hidden]; this is not written back.
     */
    private fun List<EmbyLibrarySetting>.ensureAtLeastOneVisible(): List<EmbyLibrarySetting> =
        if (isEmpty() || any { it.visible }) this else mapIndexed { index, setting -> if (index == 0) setting.copy(visible = true) else setting }

    private fun settingsKey(session: EmbySession): String =
        KEY_PREFIX + "${session.serverUrl.trim().lowercase().hashCode()}_${session.userId}"

    private companion object {
        const val KEY_PREFIX = "library_settings_"
    }
}
