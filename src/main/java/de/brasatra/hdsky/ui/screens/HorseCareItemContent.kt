/*
 * Adds one lazy-list item holding the horse care panel, passing only the busy flag from the portal
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState

internal fun LazyListScope.horseCareItem(
    horse: HorseSnapshot,
    state: PortalUiState,
    onAction: (String, String) -> Unit,
) {
    item { HorseCarePanel(horse, state.busy, onAction) }
}
