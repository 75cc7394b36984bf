/*
 * Takes a float, truncates it to whole seconds of live caching, and writes it into the shared
 * draft preferences as a fresh copy.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDraftLiveCachingSeconds(
    private val draft: MutableState<EmbyPlayerPreferences>,
) : (Float) -> Unit {
        override fun invoke(value: Float) {
            // toLong truncates toward zero, so 4.8 seconds stores 4.
            draft.value = draft.value.copy(liveCachingSeconds = value.toLong())
        }
}
