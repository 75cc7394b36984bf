/*
 * Adapts an EmbyViewModel into a no-argument callback that calls logout.
 */
package de.brasatra.hdsky.ui

private class EmbyLogout(
    private val viewModel: EmbyViewModel,
) : Function0<Unit> {
    override fun invoke() { viewModel.logout() }
}
