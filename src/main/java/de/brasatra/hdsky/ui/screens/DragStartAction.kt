/*
 * Starts a drag by marking this entry as the dragged one and zeroing the offset, so that later
 * pointer changes match it; the touch position is ignored.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(
    private val entry: LobbyEntry,
    private val draggingEntry: MutableState<LobbyEntry?>,
    private val dragOffset: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggingEntry.value = entry
        dragOffset.floatValue = 0f
    }
}
