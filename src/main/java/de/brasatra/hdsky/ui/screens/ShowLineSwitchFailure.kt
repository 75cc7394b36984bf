/*
 * Writes a fixed line-switch failure notice into the shared gesture message state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ShowLineSwitchFailure(
    private val gestureMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        gestureMessage.value = "线路切换失败，已继续原播放"
    }
}
