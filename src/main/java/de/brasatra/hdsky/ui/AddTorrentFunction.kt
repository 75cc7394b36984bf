/*
 * Exposes DownloaderViewModel.addTorrent as a four-argument function value bound to one view
 * model. It forwards the url, the optional Uri, the save path and the start flag unchanged.
 */
package de.brasatra.hdsky.ui

private class AddTorrentFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    4,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "addTorrent",
    "addTorrent(Ljava/lang/String;Landroid/net/Uri;Ljava/lang/String;Z)V",
    0,
), kotlin.jvm.functions.Function4<String, android.net.Uri?, String, Boolean, Any?> {

    /**
     * torrentUri may be null, and it is passed through as it is.
     */
    override fun invoke(
        torrentUrl: String,
        torrentUri: android.net.Uri?,
        savePath: String,
        startNow: Boolean,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).addTorrent(torrentUrl, torrentUri, savePath, startNow)
}
