/*
 * Five-argument callback that forwards every argument, in order, to the view model's
 * setGameAutoStart; onComplete is passed through and never called here.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SetGameAutoStart(private val viewModel: PortalViewModel) : Function5<GameKind, Boolean, Long, Int, Function1<Boolean, Unit>, Unit> {
    override fun invoke(
        kind: GameKind,
        enabled: Boolean,
        targetNumberPerYard: Long,
        mode: Int,
        onComplete: Function1<Boolean, Unit>
    ) {
        viewModel.setGameAutoStart(kind, enabled, targetNumberPerYard, mode, onComplete)
    }
}
