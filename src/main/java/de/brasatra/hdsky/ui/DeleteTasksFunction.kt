/*
 * Binds DownloaderViewModel.deleteTasks as a three-argument function that forwards a client id,
 * the task hashes and the TaskDeleteOptions.
 */
package de.brasatra.hdsky.ui

private class DeleteTasksFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "deleteTasks",
    "deleteTasks(Ljava/lang/String;Ljava/util/List;Lde/brasatra/hdsky/model/TaskDeleteOptions;)V",
    0,
), kotlin.jvm.functions.Function3<String, List<String>, de.brasatra.hdsky.model.TaskDeleteOptions, Any?> {

    /**
     * Arguments are forwarded unchanged, so any check on an empty hash list is left to
     * deleteTasks.
     */
    override fun invoke(
        clientId: String,
        hashes: List<String>,
        options: de.brasatra.hdsky.model.TaskDeleteOptions,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).deleteTasks(clientId, hashes, options)
}
