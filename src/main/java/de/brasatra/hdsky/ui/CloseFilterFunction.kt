/*
 * Turns DownloaderViewModel.closeFilter into a no-argument callback bound to the receiver given to
 * the constructor, so it can be handed around as a plain function value.
 */
package de.brasatra.hdsky.ui

private class CloseFilterFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "closeFilter",
    "closeFilter()V",
    0,
), kotlin.jvm.functions.Function0<Any?> {

    override fun invoke() = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).closeFilter()
}
