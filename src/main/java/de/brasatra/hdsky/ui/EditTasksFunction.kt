/*
 * Binds DownloaderViewModel.editTasks as a three-argument function that passes one
 * DownloaderTaskEdit together with the hash list and the client id.
 */
package de.brasatra.hdsky.ui

/**
 * The descriptor records the parameters as String, List and DownloaderTaskEdit, with a void
 * return.
 */
private class EditTasksFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "editTasks",
    "editTasks(Ljava/lang/String;Ljava/util/List;Lde/brasatra/hdsky/model/DownloaderTaskEdit;)V",
    0,
), kotlin.jvm.functions.Function3<String, List<String>, de.brasatra.hdsky.model.DownloaderTaskEdit, Any?> {

    override fun invoke(
        clientId: String,
        hashes: List<String>,
        edit: de.brasatra.hdsky.model.DownloaderTaskEdit,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).editTasks(clientId, hashes, edit)
}
