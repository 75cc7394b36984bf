/*
 * Wraps DownloaderViewModel.removeQbTracker as a one-argument function that takes a single tracker
 * url.
 */
package de.brasatra.hdsky.ui

private class RemoveQbTrackerFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "removeQbTracker",
    "removeQbTracker(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Any?> {

    /**
     * Unlike addQbTrackers, this passes exactly one url string.
     */
    override fun invoke(
        url: String,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).removeQbTracker(url)
}
