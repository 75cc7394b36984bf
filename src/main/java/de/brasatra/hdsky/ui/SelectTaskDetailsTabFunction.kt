/*
 * Binds DownloaderViewModel.selectTaskDetailsTab as a one-argument function that takes a
 * QbTorrentDetailTab.
 */
package de.brasatra.hdsky.ui

/**
 * The descriptor and the Function1 type parameter both name QbTorrentDetailTab from the model
 * package, with a void return.
 */
private class SelectTaskDetailsTabFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "selectTaskDetailsTab",
    "selectTaskDetailsTab(Lde/brasatra/hdsky/model/QbTorrentDetailTab;)V",
    0,
), kotlin.jvm.functions.Function1<de.brasatra.hdsky.model.QbTorrentDetailTab, Any?> {

    override fun invoke(
        tab: de.brasatra.hdsky.model.QbTorrentDetailTab,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).selectTaskDetailsTab(tab)
}
