/*
 * Passes a callback's string argument unchanged to DownloaderViewModel.setSavePathFilter.
 */
package de.brasatra.hdsky.ui

private class DownloaderSetSavePathFilter(
    private val viewModel: DownloaderViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) { viewModel.setSavePathFilter(p1) }
}
