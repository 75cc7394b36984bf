/*
 * Binds DownloaderViewModel.performQbInfoAction as a one-argument function, so a single callback
 * can carry any QbTorrentInfoCommand instead of needing one callback per action.
 */
package de.brasatra.hdsky.ui

private class PerformQbInfoActionFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "performQbInfoAction",
    "performQbInfoAction(Lde/brasatra/hdsky/model/QbTorrentInfoCommand;)V",
    0,
), kotlin.jvm.functions.Function1<de.brasatra.hdsky.model.QbTorrentInfoCommand, Any?> {

    /**
     * The command object passes through unchanged.
     */
    override fun invoke(
        command: de.brasatra.hdsky.model.QbTorrentInfoCommand,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).performQbInfoAction(command)
}
