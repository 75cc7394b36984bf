package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

/** Adopts and persists the session produced by a route switch. */
internal class EmbyRouteSessionSwitchHandler(
    private val viewModel: EmbyViewModel,
) : (EmbySession) -> Unit {
    /**
     * The session is assigned before it is persisted, so memory holds it even if persisting
     * throws.
     */
    override fun invoke(switched: EmbySession) {
        viewModel.session = switched
        viewModel.persistSession(switched)
    }
}
