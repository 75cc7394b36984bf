/*
 * Wraps DownloaderViewModel.setSort as a one-argument function that takes a DownloadSort and
 * forwards it unchanged on each call.
 */
package de.brasatra.hdsky.ui

private class SetSortFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "setSort",
    "setSort(Lde/brasatra/hdsky/model/DownloadSort;)V",
    0,
), kotlin.jvm.functions.Function1<de.brasatra.hdsky.model.DownloadSort, Any?> {

    /**
     * A receiver that is not a DownloaderViewModel fails here with a ClassCastException, not when
     * the object is built.
     */
    override fun invoke(
        sort: de.brasatra.hdsky.model.DownloadSort,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).setSort(sort)
}
