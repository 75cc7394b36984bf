/*
 * Selects the given game kind in the view model, and only after that tells the focus listener the
 * game is focused, always with true.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SelectGameAndNotify(
    private val viewModel: PortalViewModel,
    private val onGameFocusedChange: Function1<Boolean, Unit>
) : Function1<GameKind, Unit> {
    override fun invoke(kind: GameKind) {
        viewModel.selectGame(kind)
        onGameFocusedChange.invoke(true)
    }
}
