/*
 * Callback passing a game kind plus an onDataReady listener, which takes a game kind, to the view
 * model's mini app preparation.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class PortalPrepareMiniApp(
    private val viewModel: PortalViewModel,
) : (GameKind, (GameKind) -> Unit) -> Unit {
    override fun invoke(kind: GameKind, onDataReady: (GameKind) -> Unit) {
        viewModel.prepareMiniApp(kind, onDataReady)
    }
}
