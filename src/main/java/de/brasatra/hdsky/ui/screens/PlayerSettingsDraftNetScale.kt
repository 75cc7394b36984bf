package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import kotlin.math.roundToInt

internal class PlayerSettingsDraftNetScale(
    private val draft: MutableState<EmbyPlayerPreferences>,
) : (Float) -> Unit {
        override fun invoke(value: Float) {
            // roundToInt rounds to the nearest whole step, so a slider value of 2.9 stores 3.
            draft.value = draft.value.copy(netScale = value.roundToInt())
        }
}
