/*
 * Drag-start callback that flags dragging as true in shared state; the start offset is ignored.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartSetter(
    private val draggingDelegate: MutableState<Boolean>
) : Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {
        draggingDelegate.value = true
    }
}
