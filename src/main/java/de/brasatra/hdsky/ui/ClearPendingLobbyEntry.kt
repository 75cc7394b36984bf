/*
 * Callback that resets the held pending lobby entry state to null on each call.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

internal class ClearPendingLobbyEntry(private val pendingLobbyEntry: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        pendingLobbyEntry.value = null
    }
}
