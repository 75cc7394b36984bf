/*
 * A no-argument action that opens a copy of the target item with explicitVersionSelection taken
 * from the explicit-season state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyMediaItem

/** Opens the target item, if any, carrying over the explicit-season flag. */
internal class OpenTargetAction(
    private val target: EmbyMediaItem?,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val explicitSeasonState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The state is read when the action runs, not when it is built, and a null target does
     * nothing.
     */
    override fun invoke() {
        target?.let {
            onOpenItem(
                it.copy(
                    explicitVersionSelection = explicitSeasonState.value,
                ),
            )
        }
    }
}
