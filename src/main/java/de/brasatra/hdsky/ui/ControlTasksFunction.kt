/*
 * Binds DownloaderViewModel.controlTasks as a three-argument function that passes one
 * DownloaderTaskAction with the listed hashes for the client named by clientId.
 */
package de.brasatra.hdsky.ui

/**
 * The arity 3 and the descriptor name the same three parameters as the Function3 type below, with
 * a void return.
 */
private class ControlTasksFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "controlTasks",
    "controlTasks(Ljava/lang/String;Ljava/util/List;Lde/brasatra/hdsky/model/DownloaderTaskAction;)V",
    0,
), kotlin.jvm.functions.Function3<String, List<String>, de.brasatra.hdsky.model.DownloaderTaskAction, Any?> {

    override fun invoke(
        clientId: String,
        hashes: List<String>,
        action: de.brasatra.hdsky.model.DownloaderTaskAction,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).controlTasks(clientId, hashes, action)
}
