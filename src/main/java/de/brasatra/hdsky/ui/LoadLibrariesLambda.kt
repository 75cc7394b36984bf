/*
 * Suspending action that calls the library controller directly to load libraries for the session
 * given at construction.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class LoadLibrariesLambda(
    private val viewModel: EmbyViewModel,
    private val activeSession: EmbySession,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.libraryController.loadLibraries(
            activeSession,
        )
    }
}
