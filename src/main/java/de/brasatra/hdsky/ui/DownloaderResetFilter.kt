/*
 * Adapts a DownloaderViewModel into a no-argument callback that clears filters through
 * resetFilter.
 */
package de.brasatra.hdsky.ui

private class DownloaderResetFilter(
    private val viewModel: DownloaderViewModel,
) : Function0<Unit> {
    override fun invoke() { viewModel.resetFilter() }
}
