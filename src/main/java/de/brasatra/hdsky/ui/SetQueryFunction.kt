/*
 * Wraps DownloaderViewModel.setQuery as a one-argument function that takes the query string.
 */
package de.brasatra.hdsky.ui

private class SetQueryFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "setQuery",
    "setQuery(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Any?> {

    /**
     * The query is passed on exactly as typed, with no trimming here.
     */
    override fun invoke(
        query: String,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).setQuery(query)
}
