/*
 * Float callback that writes the value unchanged into the draft's subsRelativeColorLightness,
 * replacing the whole preferences object through copy.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDraftSubsRelativeColorLightness(
    private val draft: MutableState<EmbyPlayerPreferences>,
) : (Float) -> Unit {
        override fun invoke(value: Float) {
            draft.value = draft.value.copy(subsRelativeColorLightness = value)
        }
}
