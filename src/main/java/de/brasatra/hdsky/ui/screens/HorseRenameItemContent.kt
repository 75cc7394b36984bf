/*
 * Adds one lazy-list item with the rename panel, which keeps the edited name in a MutableState
 * owned by the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.PortalUiState

internal fun LazyListScope.horseRenameItem(
    rename: MutableState<String>,
    state: PortalUiState,
    onAction: (String, String) -> Unit,
) {
    item {
        HorseRenamePanel(
            rename.value,
            { rename.value = it },
            state.busy,
            {
                // Blank names are ignored; any other text is sent as the HORSE_RENAME action.
                if (rename.value.isNotBlank()) onAction(WebActions.HORSE_RENAME, rename.value)
            },
        )
    }
}
