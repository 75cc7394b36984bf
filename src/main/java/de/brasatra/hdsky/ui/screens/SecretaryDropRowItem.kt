/*
 * Draws one lazy-list row of claim buttons, one per choice at the given index, with the buttons
 * sharing the row width equally. A button is enabled only while the screen is active, the drop
 * allows claiming, the choice is not yet claimed and pendingClaim finds nothing for that round and
 * choice. The click handler and the button body come from separate helper objects built with the
 * same drop, choice and state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.SecretaryChoice
import de.brasatra.hdsky.model.SecretaryDrop
import de.brasatra.hdsky.ui.SecretaryUiState
import de.brasatra.hdsky.ui.SecretaryViewModel

internal class SecretaryDropRowItem(
    private val items: List<List<SecretaryChoice>>,
    private val state: SecretaryUiState,
    private val drop: SecretaryDrop,
    private val active: Boolean,
    private val model: SecretaryViewModel,
    private val refreshWallet: () -> Unit
) {
    /**
     * The scope parameter goes unused; the weight modifiers rely on the enclosing Row's scope
     * instead.
     */
    @Composable
    fun run(scope: LazyItemScope,index: Int) {
        val choices = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            choices.forEach { choice ->
                val pending = state.pendingClaim(drop.roundId, choice.id)
                val canClaim =
                    active && drop.canClaim && !choice.claimed && pending == null
                OutlinedButton(
                    onClick = SecretaryDropClaimAction(
                        model = model,
                        drop = drop,
                        choice = choice,
                        refreshWallet = refreshWallet
                    ),
                    enabled = canClaim,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    content = SecretaryDropButtonContent(
                        choice = choice,
                        state = state,
                        pending = pending
                    )
                )
            }
            // A lone choice only takes half the row
            if (choices.size == 1) {
                // With one choice, the button and this spacer each take weight 1 and split the row
                // evenly; with two choices, the buttons split it and no spacer is added.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
