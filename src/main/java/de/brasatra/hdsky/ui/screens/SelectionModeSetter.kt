/*
 * Click callback that writes its fixed option key into the dialog's shared selection-mode state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectionModeSetter(
    private val key: String,
    private val selectionMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = key
    }
}
