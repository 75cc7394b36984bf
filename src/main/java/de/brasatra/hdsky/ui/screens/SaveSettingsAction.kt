/*
 * Save button action that copies the incoming preferences, replacing three fields with the edited
 * state values. It hands the result to onSave and then calls onDismiss, so the caller receives the
 * new preferences before the dialog closes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class SaveSettingsAction(
    private val onSave: (EmbyPlayerPreferences) -> Unit,
    private val preferences: EmbyPlayerPreferences,
    private val onDismiss: () -> Unit,
    private val selectionMode: MutableState<String>,
    private val cacheEnabled: MutableState<Boolean>,
    private val cacheSizeMb: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        onSave(
            preferences.copy(
                selectionMode = selectionMode.value,
                playbackCacheEnabled = cacheEnabled.value,
                playbackCacheSizeMb = cacheSizeMb.value,
            ),
        )
        onDismiss()
    }
}
