/*
 * Wraps DownloaderViewModel.addQbTrackers as a bound one-argument function value that takes the
 * tracker urls string.
 */
package de.brasatra.hdsky.ui

private class AddQbTrackersFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "addQbTrackers",
    "addQbTrackers(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Any?> {

    /**
     * The receiver is cast on every call, not when the object is built.
     */
    override fun invoke(
        urls: String,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).addQbTrackers(urls)
}
