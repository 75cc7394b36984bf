/*
 * Tracks, per session, whether the user has confirmed the directory job and publishes its progress
 * and visibility through state flows. The allowed method must be called first. It raises a confirm
 * status and returns false until accept or background marks the job as accepted. After that,
 * progress and failure update the status, and complete clears it.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.flow.MutableStateFlow

object DirectoryInstallation {
    data class Status(val phase: String, val done: Int = 0, val total: Int = 0, val failed: Boolean = false)
    private var owner: EmbySession? = null
    @Volatile private var accepted = false
    @Volatile var requested = false
    val status = MutableStateFlow<Status?>(null)
    val visible = MutableStateFlow(true)
    fun reset() { owner = null; accepted = false; requested = false; status.value = null; visible.value = true }
    // A new session starts over and asks for confirmation again.
    @Synchronized fun allowed(session: EmbySession): Boolean {
        if (owner != session) { owner = session; accepted = false; requested = false; status.value = null; visible.value = true }
        // The confirm prompt is set only once. A repeat call finds it already set and leaves it as
        // it is.
        if (!accepted && status.value == null) status.value = Status("confirm")
        return accepted
    }
    fun accept() { accepted = true; requested = true; status.value = Status("准备压缩目录") }
    fun background() { accept(); visible.value = false }
    fun hide() { visible.value = false }
    fun show() { visible.value = true }
    fun progress(phase: String, done: Int = 0, total: Int = 0) { if (accepted) status.value = Status(phase, done, total) }
    /**
     * The last done and total counts are kept, so a failure still shows how far the job got. For
     * example, Status(p, 3, 10) becomes Status(message, 3, 10, true).
     */
    fun failure(message: String) { if (accepted) status.value = Status(message, status.value?.done ?: 0, status.value?.total ?: 0, true) }
    fun complete() { status.value = null }
}
