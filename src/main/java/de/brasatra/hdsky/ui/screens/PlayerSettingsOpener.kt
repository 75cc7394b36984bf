/*
 * A click handler that writes true to the shared player-settings visibility state, which
 * recomposes whatever reads that state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class PlayerSettingsOpener(
    private val playerSettingsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        playerSettingsVisible.value = true
    }
}
