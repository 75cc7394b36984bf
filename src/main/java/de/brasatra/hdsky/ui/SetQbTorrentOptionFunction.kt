/*
 * Binds DownloaderViewModel.setQbTorrentOption as a two-argument function that sets one
 * QbTorrentOption to true or false.
 */
package de.brasatra.hdsky.ui

/**
 * The option type comes from the data package, not the model package, as the descriptor records.
 */
private class SetQbTorrentOptionFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "setQbTorrentOption",
    "setQbTorrentOption(Lde/brasatra/hdsky/data/QbTorrentOption;Z)V",
    0,
), kotlin.jvm.functions.Function2<de.brasatra.hdsky.data.QbTorrentOption, Boolean, Any?> {

    override fun invoke(
        option: de.brasatra.hdsky.data.QbTorrentOption,
        value: Boolean,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).setQbTorrentOption(option, value)
}
