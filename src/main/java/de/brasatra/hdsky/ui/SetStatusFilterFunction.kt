/*
 * Wraps DownloaderViewModel.setStatusFilter as a one-argument function that takes a
 * DownloadFilterStatus.
 */
package de.brasatra.hdsky.ui

/**
 * The receiver is typed Any? and stored by the base class, and only invoke casts it to
 * DownloaderViewModel.
 */
private class SetStatusFilterFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "setStatusFilter",
    "setStatusFilter(Lde/brasatra/hdsky/model/DownloadFilterStatus;)V",
    0,
), kotlin.jvm.functions.Function1<de.brasatra.hdsky.model.DownloadFilterStatus, Any?> {

    override fun invoke(
        status: de.brasatra.hdsky.model.DownloadFilterStatus,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).setStatusFilter(status)
}
