/*
 * Wraps DownloaderViewModel.setQbFilePriority as a two-argument function that applies one priority
 * to a list of file indexes.
 */
package de.brasatra.hdsky.ui

private class SetQbFilePriorityFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "setQbFilePriority",
    "setQbFilePriority(Ljava/util/List;I)V",
    0,
), kotlin.jvm.functions.Function2<List<Int>, Int, Any?> {

    /**
     * priority is a plain Int, so its range is not checked here.
     */
    override fun invoke(
        indexes: List<Int>,
        priority: Int,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).setQbFilePriority(indexes, priority)
}
