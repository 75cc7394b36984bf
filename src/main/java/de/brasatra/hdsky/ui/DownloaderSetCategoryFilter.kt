/*
 * Passes a callback's string argument unchanged to DownloaderViewModel.setCategoryFilter.
 */
package de.brasatra.hdsky.ui

private class DownloaderSetCategoryFilter(
    private val viewModel: DownloaderViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) { viewModel.setCategoryFilter(p1) }
}
