/*
 * Disposal result that calls setActive(false) on the scratch controller, so the controller is
 * deactivated when the effect is disposed.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.brasatra.hdsky.ui.ScratchController

private class GamesScreenScratchDisposer(private val scratch: ScratchController) :
    DisposableEffectResult {

    override fun dispose() {
        scratch.setActive(false)
    }
}
