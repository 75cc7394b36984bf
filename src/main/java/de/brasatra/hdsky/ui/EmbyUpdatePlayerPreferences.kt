/*
 * Adapts EmbyViewModel.updatePlayerPreferences into a one-argument callback that passes the given
 * preferences through unchanged.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyPlayerPreferences

private class EmbyUpdatePlayerPreferences(
    private val viewModel: EmbyViewModel,
) : Function1<EmbyPlayerPreferences, Unit> {
    override fun invoke(p1: EmbyPlayerPreferences) { viewModel.updatePlayerPreferences(p1) }
}
