/*
 * Adds one lazy-list item that picks one of three cards from the horse snapshot: a loading notice,
 * the adoption form, or the horse profile.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard

internal fun LazyListScope.horseItem(
    horse: HorseSnapshot?,
    state: PortalUiState,
    onRefresh: () -> Unit,
    name: MutableState<String>,
    onAction: (String, String) -> Unit,
) {
    item {
        // A null snapshot is treated as still loading.
        if (horse == null) {
            SectionCard { Text("马厩数据加载中", color = HDSkyMuted) }
        } else if (horse.horse.name == "尚未认养") {
            // This placeholder name means no horse has been adopted yet
            SectionCard { HorseIntroContent(name, state, onAction) }
        } else {
            // Only the horse, its balance and the busy flag reach the profile card, so name and
            // onAction matter only on the adoption branch.
            HorseProfileCard(horse.horse, horse.balance, state.busy, onRefresh)
        }
    }
}
