/*
 * Like a cancel, a finished drag clears the dragging flag, then saves the anchor through the save
 * callback current at that moment.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class FloatingNavigationDragEnd(
    private val dragging: MutableState<Boolean>,
    private val currentSave: State<(MenuAnchor) -> Unit>,
    private val position: MutableState<MenuAnchor>,
) : () -> Unit {
    override fun invoke(): Unit {
        dragging.value = false
        currentSave.value(position.value)
    }
}
