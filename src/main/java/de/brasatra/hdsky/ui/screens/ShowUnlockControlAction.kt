/*
 * Ignores the tap offset and asks the control lock to show its unlock control.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.geometry.Offset

private class ShowUnlockControlAction(
    private val controlLock: PlayerControlLockState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = controlLock.showUnlockControl()
}
