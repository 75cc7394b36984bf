/*
 * Ends any drag by clearing the dragged entry and its offset, then flips sortEditing, so each call
 * turns editing mode on or off.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ResetDragAction(
    private val draggingEntry: MutableState<LobbyEntry?>,
    private val dragOffset: MutableFloatState,
    private val sortEditing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        draggingEntry.value = null
        dragOffset.floatValue = 0f
        sortEditing.value = !sortEditing.value
    }
}
