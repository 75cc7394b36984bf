/*
 * Starts library loading for a session without suspending the caller.
 */
package de.brasatra.hdsky.ui

import androidx.lifecycle.viewModelScope

import de.brasatra.hdsky.model.EmbySession

import kotlinx.coroutines.launch

internal class RouteSelectionActivate(private val model: EmbyViewModel) : (EmbySession) -> Unit {
    override fun invoke(active: EmbySession) {
        // It launches on the view model scope and routes the load through the action runner.
        model.viewModelScope.launch {
            model.actionRunner.run { model.loadLibraries(active) }
        }
    }
}
