/*
 * Turns DownloaderViewModel.openFilter into a no-argument callback bound to the given receiver. It
 * is the counterpart of CloseFilterFunction.
 */
package de.brasatra.hdsky.ui

private class OpenFilterFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "openFilter",
    "openFilter()V",
    0,
), kotlin.jvm.functions.Function0<Any?> {

    override fun invoke() = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).openFilter()
}
