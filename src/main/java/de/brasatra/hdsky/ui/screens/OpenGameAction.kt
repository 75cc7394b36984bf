/*
 * Pins a GameKind to the open-game callback as a no-argument action.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind

internal class OpenGameAction(
    private val onOpenGame: (GameKind) -> Unit,
    private val kind: GameKind,
) : () -> Unit {
    override fun invoke() = onOpenGame(kind)
}
