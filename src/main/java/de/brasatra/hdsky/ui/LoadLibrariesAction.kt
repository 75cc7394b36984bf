/*
 * Suspending action that loads libraries via the view model for a session fixed at construction.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class LoadLibrariesAction(
    private val viewModel: EmbyViewModel,
    private val saved: EmbySession,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.loadLibraries(saved)
    }
}
