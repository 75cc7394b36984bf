/*
 * Wires Compose drag detection to the floating navigation handlers, which share one dragging flag,
 * anchor state and save callback; moves update the anchor, while end and cancel both clear the
 * flag and save it.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFloatingNavigationDrag(
    dragging: MutableState<Boolean>,
    currentSave: State<(MenuAnchor) -> Unit>,
    position: MutableState<MenuAnchor>,
    travelX: Float,
    travelY: Float,
) : Unit = detectDragGestures(
    onDragStart = DragStartSetter(dragging),
    onDragEnd = FloatingNavigationDragEnd(dragging, currentSave, position),
    onDragCancel = FloatingNavigationDragCancel(dragging, currentSave, position),
    onDrag = FloatingNavigationDragUpdate(travelX, travelY, position),
)
