/*
 * Binds DownloaderViewModel.editQbTracker as a two-argument function that replaces one tracker url
 * with another.
 */
package de.brasatra.hdsky.ui

private class EditQbTrackerFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "editQbTracker",
    "editQbTracker(Ljava/lang/String;Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function2<String, String, Any?> {

    /**
     * Argument order matters: the first string is the old url and the second is the new one.
     */
    override fun invoke(
        oldUrl: String,
        newUrl: String,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).editQbTracker(oldUrl, newUrl)
}
