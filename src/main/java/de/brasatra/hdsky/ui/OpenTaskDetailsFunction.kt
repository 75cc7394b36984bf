/*
 * Wraps DownloaderViewModel.openTaskDetails as a one-argument function that takes a torrent hash.
 */
package de.brasatra.hdsky.ui

private class OpenTaskDetailsFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "openTaskDetails",
    "openTaskDetails(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Any?> {

    /**
     * The hash is forwarded unchanged, and closeTaskDetails is the matching no-argument call.
     */
    override fun invoke(
        hash: String,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).openTaskDetails(hash)
}
