package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDraftFloat2(
    private val draft: MutableState<EmbyPlayerPreferences>,
) : (Float) -> Unit {
        override fun invoke(value: Float) {
            // toInt truncates toward zero, so a slider value of 2.9 stores 2.
            draft.value = draft.value.copy(netScale = value.toInt())
        }
}
