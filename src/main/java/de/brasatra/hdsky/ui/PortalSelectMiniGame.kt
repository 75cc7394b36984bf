/*
 * Callback forwarding the chosen game kind to the view model's mini game selection.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class PortalSelectMiniGame(
    private val viewModel: PortalViewModel,
) : (GameKind) -> Unit {
    override fun invoke(kind: GameKind) = viewModel.selectMiniGame(kind)
}
