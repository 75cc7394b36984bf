/*
 * Float callback that stores the value in the draft's subsRelativeFontSize, and toLong drops the
 * fraction toward zero, so 2.9 stores 2.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDraftSubsRelativeFontSize(
    private val draft: MutableState<EmbyPlayerPreferences>,
) : (Float) -> Unit {
        override fun invoke(value: Float) {
            draft.value = draft.value.copy(subsRelativeFontSize = value.toLong())
        }
}
