/*
 * Six-argument callback that forwards every argument, in order, to the view model's
 * setGameAutoSignup; onComplete is passed through and never called here.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SetGameAutoSignup(private val viewModel: PortalViewModel) : Function6<GameKind, Boolean, Long, Long, Int, Function1<Boolean, Unit>, Unit> {
    override fun invoke(
        kind: GameKind,
        enabled: Boolean,
        targetNumberPerYard: Long,
        sum: Long,
        mode: Int,
        onComplete: Function1<Boolean, Unit>
    ) {
        viewModel.setGameAutoSignup(kind, enabled, targetNumberPerYard, sum, mode, onComplete)
    }
}
