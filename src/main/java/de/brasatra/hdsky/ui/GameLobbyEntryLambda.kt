package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.AppTab

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Remembers the requested lobby entry, switches to the games tab and focuses the game view.
private class GameLobbyEntryLambda(
    private val viewModel: PortalViewModel,
    private val onGameFocusedChange: (Boolean) -> Unit,
    private val pendingLobbyEntryState: MutableState<String?>,
) : Lambda<Unit>(1), Function1<String, Unit> {

    override fun invoke(it: String) {
        // Stored before the tab switch, so anything reacting to selectTab or the focus change
        // already sees this pending entry.
        pendingLobbyEntryState.value = it
        viewModel.selectTab(AppTab.GAMES)
        onGameFocusedChange(true)
    }
}
