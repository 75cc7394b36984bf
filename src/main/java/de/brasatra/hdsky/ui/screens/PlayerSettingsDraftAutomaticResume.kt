/*
 * Boolean callback that replaces the shared draft with a copy whose automaticResume flag equals
 * the given value.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDraftAutomaticResume(
    private val draft: MutableState<EmbyPlayerPreferences>,
) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            draft.value = draft.value.copy(automaticResume = value)
        }
}
