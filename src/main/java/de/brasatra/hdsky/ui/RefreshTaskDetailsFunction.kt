/*
 * Turns DownloaderViewModel.refreshTaskDetails into a no-argument callback. Unlike
 * openTaskDetails, it takes no hash.
 */
package de.brasatra.hdsky.ui

private class RefreshTaskDetailsFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "refreshTaskDetails",
    "refreshTaskDetails()V",
    0,
), kotlin.jvm.functions.Function0<Any?> {

    /**
     * The cast happens on each call, using the stored receiver.
     */
    override fun invoke() = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).refreshTaskDetails()
}
