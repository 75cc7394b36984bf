/*
 * Creates a fresh EmbyHybridController per call, wiring in the view model's API, scope, state, a
 * session lookup and the library loader.
 */
package de.brasatra.hdsky.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

internal class HybridControllerFactory(
    private val application: Application,
    private val viewModel: EmbyViewModel,
) : () -> EmbyHybridController {
    override fun invoke() =
        EmbyHybridController(
            application,
            viewModel.api,
            viewModel.viewModelScope,
            viewModel._state,
            { viewModel.session },
            viewModel.libraryController::loadLibraries,
        )
}
