/*
 * On a cancelled drag, clears the dragging flag, then passes the current anchor to whatever save
 * callback the State holds at call time.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class FloatingNavigationDragCancel(
    private val dragging: MutableState<Boolean>,
    private val currentSave: State<(MenuAnchor) -> Unit>,
    private val position: MutableState<MenuAnchor>,
) : () -> Unit {
    override fun invoke(): Unit {
        dragging.value = false
        currentSave.value(position.value)
    }
}
