/*
 * Turns DownloaderViewModel.closeTaskDetails into a no-argument callback. The view model comes
 * from the receiver passed to the constructor and is cast on each call.
 */
package de.brasatra.hdsky.ui

private class CloseTaskDetailsFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "closeTaskDetails",
    "closeTaskDetails()V",
    0,
), kotlin.jvm.functions.Function0<Any?> {

    override fun invoke() = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).closeTaskDetails()
}
