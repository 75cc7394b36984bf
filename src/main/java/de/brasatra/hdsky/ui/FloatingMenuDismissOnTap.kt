/*
 * Waits for one pointer press and closes the expanded menu if the press misses both recorded
 * bounds.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.dismissFloatingMenuOnTap(
    state: FloatingMenuState,
) {
    // The Initial pass with requireUnconsumed false sees the press before child elements can
    // consume it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // A tap outside both the handle and the menu closes the open menu.
    if (state.expanded) {
        // A null bound counts as outside.
        val insideHandle = state.handleBounds?.contains(down.position) == true
        val insideMenu = state.menuBounds?.contains(down.position) == true
        if (!insideHandle && !insideMenu) state.expanded = false
    }
}
