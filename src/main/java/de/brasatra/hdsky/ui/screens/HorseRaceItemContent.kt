/*
 * Adds one lazy-list item holding the race panel, which edits the race amount text through a
 * MutableState owned by the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState

internal fun LazyListScope.horseRaceItem(
    horse: HorseSnapshot,
    raceAmount: MutableState<String>,
    onRaceAction: (String, Long) -> Unit,
    state: PortalUiState,
) {
    item {
        // The panel gets the raw string and a setter, so edits update raceAmount and trigger
        // recomposition, while onRaceAction is passed through unchanged.
        HorseRacePanel(
            horse,
            raceAmount.value,
            { raceAmount.value = it },
            onRaceAction,
            state.busy,
        )
    }
}
