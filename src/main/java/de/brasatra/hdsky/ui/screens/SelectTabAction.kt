/*
 * Callback that selects a tab by writing its id into the shared tab state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

class SelectTabAction(
    private val id: String,
    private val tab: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tab.value = id
    }
}
