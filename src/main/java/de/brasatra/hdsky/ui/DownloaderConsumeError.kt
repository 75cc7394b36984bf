/*
 * Adapts a DownloaderViewModel into a no-argument callback that calls consumeError.
 */
package de.brasatra.hdsky.ui

private class DownloaderConsumeError(
    private val viewModel: DownloaderViewModel,
) : Function0<Unit> {
    override fun invoke() { viewModel.consumeError() }
}
