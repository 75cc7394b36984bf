/*
 * Adapts a DownloaderViewModel into a no-argument callback that calls consumeMessage.
 */
package de.brasatra.hdsky.ui

private class DownloaderConsumeMessage(
    private val viewModel: DownloaderViewModel,
) : Function0<Unit> {
    override fun invoke() { viewModel.consumeMessage() }
}
