/*
 * Adapts a PortalViewModel into a no-argument callback that calls logout.
 */
package de.brasatra.hdsky.ui

private class PortalLogout(
    private val viewModel: PortalViewModel,
) : Function0<Unit> {
    override fun invoke() { viewModel.logout() }
}
