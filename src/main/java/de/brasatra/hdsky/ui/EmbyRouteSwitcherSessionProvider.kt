package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

/** Supplies the current session to the route switcher. */
internal class EmbyRouteSwitcherSessionProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbySession? {
    /**
     * Returns null when no session is set, and reads it at call time.
     */
    override fun invoke(): EmbySession? = viewModel.session
}
