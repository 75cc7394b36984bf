/*
 * Passes a callback's string argument unchanged to DownloaderViewModel.setTagFilter.
 */
package de.brasatra.hdsky.ui

private class DownloaderSetTagFilter(
    private val viewModel: DownloaderViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) { viewModel.setTagFilter(p1) }
}
