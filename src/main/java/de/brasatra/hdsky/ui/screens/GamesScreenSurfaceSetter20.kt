/*
 * Callback that assigns each GameSurface it receives to surface.value, so readers of that state
 * see the new surface.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class GamesScreenSurfaceSetter20(private val surface: MutableState<GameSurface>) :
    (GameSurface) -> Unit {

    override fun invoke(it: GameSurface): Unit {
        surface.value = it
    }
}
