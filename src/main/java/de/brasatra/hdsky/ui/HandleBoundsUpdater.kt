/*
 * Positioning callback that stores the node's root-relative bounds as the shared handle bounds on
 * each pass.
 */
package de.brasatra.hdsky.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

private class HandleBoundsUpdater(
    private val state: FloatingMenuState
) : Function1<LayoutCoordinates, Unit> {

    override fun invoke(it: LayoutCoordinates) {
        state.handleBounds = it.boundsInRoot()
    }
}
