/*
 * Passes a callback's string argument unchanged to DownloaderViewModel.setTrackerFilter.
 */
package de.brasatra.hdsky.ui

private class DownloaderSetTrackerFilter(
    private val viewModel: DownloaderViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) { viewModel.setTrackerFilter(p1) }
}
