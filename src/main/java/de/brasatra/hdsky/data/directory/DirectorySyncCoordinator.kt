/*
 * Each start call launches one IO job for the session. The job loops: it waits until
 * DirectoryInstallation allows a download, stops if the app is in the background, and runs
 * synchronize. synchronize goes ticket, refresh check, manifest, payload batches, activation,
 * checkpoints. The job and owner fields are shared state: at most one run exists per coordinator,
 * pause keeps the owner, and cancel also clears the owner and resets DirectoryInstallation.
 * Failures are reported to DirectoryInstallation, and the job then waits for the user to retry.
 * Every gate object gets the run's coroutine context, the coordinator and the owner session.
 */
package de.brasatra.hdsky.data.directory

import android.content.Context
import de.brasatra.hdsky.data.EmbyApiException
import de.brasatra.hdsky.data.EmbyHybridRepository
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads the portal's shared directory into the local SQLite directory of the verified scope:
 * the manifest, then the missing works in batches (directoryDeltaBatches), then one activation.
 * It runs only after the user accepted the installation (DirectoryInstallation) and only while
 * the app is idle in the foreground; a paused run starts over and reuses the blobs already stored.
 */
class DirectorySyncCoordinator(
    private val context: Context,
    private val scope: CoroutineScope,
    val repository: EmbyHybridRepository,
    session: () -> EmbySession?,
    private val isForeground: () -> Boolean,
    private val onSnapshot: (EmbySession) -> Unit,
    private val onRejected: (EmbySession) -> Unit,
) {
    /**
     * Read by session(), and through it by gate, so a run can notice that the account changed
     * while it was running.
     */
    private val currentSession = session
    private val transport = DirectoryTransport(PortalApi(context, resetOnAuthFailure = false))
    /**
     * The single running sync job. owner is the session it was started for, and start compares
     * against both to avoid launching the same run twice.
     */
    private var job: Job? = null
    private var owner: EmbySession? = null

    fun session(): EmbySession? = currentSession()

    /**
     * Returns the same foreground test that start applies before each attempt and synchronize
     * applies before each batch.
     */
    fun idle(): Boolean = isForeground()

    suspend fun activated(owner: EmbySession) = withContext(Dispatchers.Main) { onSnapshot(owner) }

    /**
     * The repository marks the directory as rejected before the UI callback runs on the main
     * thread.
     */
    suspend fun rejected(owner: EmbySession) {
        repository.rejectDirectory(owner)
        withContext(Dispatchers.Main) { onRejected(owner) }
    }

    fun enable(session: EmbySession) = start(session, forced = false)

    /**
     * forced = true makes DirectoryRefreshPolicy.due treat the refresh as due, whatever the last
     * check time.
     */
    fun manual(session: EmbySession) = start(session, forced = true)

    /**
     * Keeps owner and the installation state. Because job becomes null, a later enable or manual
     * call for the same session launches a fresh run.
     */
    fun pause() {
        job?.cancel()
        job = null
    }

    fun cancel() {
        pause()
        owner = null
        DirectoryInstallation.reset()
    }

    private fun start(session: EmbySession, forced: Boolean) {
        // Ignores a session that is no longer current, or one the repository does not treat as
        // active.
        if (session() != session || !repository.active(session)) return
        if (owner == session && job?.isActive == true) return
        // A different session's run, or a finished job, is replaced.
        job?.cancel()
        owner = session
        job = scope.launch(Dispatchers.IO) {
            while (true) {
                // Waits for "后台下载" / "后台重试"; "稍后" leaves the prompt pending.
                if (!DirectoryInstallation.allowed(session)) {
                    // Resumes once the status leaves the confirm phase without a failure, then
                    // loops to ask allowed() again.
                    DirectoryInstallation.status.first { it != null && it.phase != "confirm" && !it.failed }
                    continue
                }
                // In the background the job just ends. Nothing restarts it until start is called
                // again.
                if (!isForeground()) return@launch
                try {
                    synchronize(session, forced)
                    return@launch
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The status is 0 when the error is neither portal nor Emby, so only real
                    // 401/403 responses trigger the rejection check.
                    val status = (error as? PortalApiException)?.statusCode ?: (error as? EmbyApiException)?.statusCode ?: 0
                    if (status == 401 || status == 403) {
                        RejectionCheck(this@DirectorySyncCoordinator, session)()
                    }
                    // A session change (for example from gate's check) ends the job without
                    // reporting a failure.
                    if (session() != session) return@launch
                    DirectoryInstallation.failure(directoryFailureMessage(error))
                    // A retry waits for the user's "后台重试".
                    DirectoryInstallation.status.first { it != null && !it.failed }
                }
            }
        }
    }

    private suspend fun synchronize(owner: EmbySession, forced: Boolean) {
        val contextJob = currentCoroutineContext()
        // With no ticket the method returns normally, and start treats that as a completed run.
        val ticket = repository.directoryTicket(owner) ?: return
        gate(contextJob, this, owner)
        DirectoryDatabase(context, owner, ticket.scope).use { database ->
            val now = System.currentTimeMillis()
            // A database built for a different scope forces a refresh.
            val due = DirectoryRefreshPolicy.due(
                now,
                database.metadata("checkedAt")?.toLongOrNull() ?: 0L,
                database.metadata("checkedSummary").orEmpty(),
                ticket.summaryVersion,
                forced = forced || !database.matchesScope(ticket.scope),
            )
            if (!due) {
                DirectoryInstallation.complete()
                return
            }
            DirectoryInstallation.progress("正在读取影视目录清单")
            val manifest = transport.manifest(
                JSONObject().put("phase", "directory-manifest").put("summaryToken", ticket.token),
                ManifestGate(contextJob, this, owner),
            )
            // require throws IllegalArgumentException, which start catches and reports as a
            // failure.
            require(manifest.serverKey == ticket.scope.serverKey) { "目录服务器不匹配" }
            val missing = database.missing(manifest)
            val total = manifest.works.size
            // Counting starts from the works already stored, so a resumed run shows its progress.
            // With 1000 works and 300 missing, the counter starts at 700.
            var done = total - missing.size
            DirectoryInstallation.progress("正在下载影视目录", done, total)
            val temporary = File(context.cacheDir, "directory-stage").apply { mkdirs() }
            // Filled by the RecordsReceiver instances across all batches; the require below needs
            // every work ID of the batch to appear here.
            val seen = HashSet<String>()
            for (batch in directoryDeltaBatches(missing, manifest.works)) {
                if (!isForeground()) throw CancellationException("目录下载已暂停")
                val envelope = transport.payload(
                    JSONObject().put("phase", "directory-payload").put("summaryToken", ticket.token)
                        .put("version", manifest.version).put("workIDs", JSONArray(batch.toList())),
                    temporary,
                    ResponseGate(contextJob, this, owner),
                )
                // The payload must come from the same directory version as the manifest, or the
                // run fails.
                require(envelope.version == manifest.version) { "目录版本发生变化" }
                try {
                    envelope.parts.forEach { part ->
                        database.stagePart(RecordsReceiver(part, temporary, contextJob, this, owner, batch, seen, database, manifest))
                    }
                } finally {
                    // Staged part files are deleted whether or not staging succeeded.
                    envelope.parts.forEach { it.file.delete() }
                }
                require(batch.all { it in seen }) { "目录批次不完整" }
                done += batch.size
                DirectoryInstallation.progress("正在下载影视目录", done, total)
            }
            // True when any work was downloaded or the stored version differs from the manifest.
            // It is read before activate and handed to ActivationCheck.
            val changed = missing.isNotEmpty() || database.metadata("version") != manifest.version
            DirectoryInstallation.progress("正在写入影视目录", total, total)
            database.activate(manifest, ticket.scope, SynchronizeGate(contextJob, this, owner))
            // Written only after activation succeeds, so a failed or paused run leaves the
            // previous check time and summary for DirectoryRefreshPolicy.
            database.checkpoint("checkedAt", System.currentTimeMillis().toString())
            database.checkpoint("checkedSummary", ticket.summaryVersion)
            DirectoryInstallation.complete()
            ActivationCheck(changed, this, owner)()
        }
    }

    companion object {
        /** Stops a run once its job is cancelled or the session no longer owns the directory. */
        fun gate(contextJob: CoroutineContext, coordinator: DirectorySyncCoordinator, owner: EmbySession) {
            // Throws CancellationException when the job was cancelled.
            contextJob.ensureActive()
            // check throws IllegalStateException, which start's catch handles.
            check(coordinator.session() == owner && coordinator.repository.active(owner)) { "目录账号已变化" }
        }
    }
}
