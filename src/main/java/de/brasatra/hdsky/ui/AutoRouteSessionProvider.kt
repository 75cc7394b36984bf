/*
 * Returns the view model's session as read at each call, possibly null.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class AutoRouteSessionProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbySession? {
    override fun invoke() =
        viewModel.session
}
