/*
 * Adapts a PortalViewModel into a no-argument callback that calls dailyCheckin.
 */
package de.brasatra.hdsky.ui

private class PortalDailyCheckin(
    private val viewModel: PortalViewModel,
) : Function0<Unit> {
    override fun invoke() { viewModel.dailyCheckin() }
}
