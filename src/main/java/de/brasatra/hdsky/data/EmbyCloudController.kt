/*
 * Keeps a local Emby configuration in step with a portal-side backup that belongs to a bound owner
 * uid. sync launches syncNow, which rebinds the owner, downloads the backup and reports its
 * status, then either restores the cloud copy or uploads the local one. backup debounces and
 * retries uploads, and download always restores the cloud copy. All work runs as jobs on the
 * shared scope, and the entry points cancel jobs that would overlap. The uid markers and
 * pendingPassword are plain mutable fields shared by callers and the launched coroutines.
 */
package de.brasatra.hdsky.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EmbyCloudController(
    private val scope: CoroutineScope,
    private val portalApi: PortalApi,
    private val sessionStore: EmbySessionStore,
    private val configProvider: () -> EmbyCloudConfig?,
    private val localSessionIsValid: suspend () -> Boolean,
    private val clearForOwner: (Long) -> Unit,
    private val restoreConfig: suspend (EmbyCloudConfig, Long) -> Boolean,
    private val onError: (Throwable) -> Unit,
    private val onStatus: (hasConfig: Boolean, updatedAtMs: Long) -> Unit,
    private val onBackupComplete: (Long) -> Unit
) {
    /**
     * True when the last downloaded backup held a config, or after any successful upload.
     */
    private var cloudConfigAvailable = false
    /**
     * Last uid whose sync finished without error, so sync can skip repeat calls for it.
     */
    private var syncedUid = 0L
    /**
     * Uid of the running sync job, or 0 when none is running.
     */
    private var syncingUid = 0L
    private var syncJob: Job? = null
    private var backupJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Password from backup kept for the next upload, and cleared only after an upload has sent
     * that same value.
     */
    private var pendingPassword = ""

    fun sync(uid: Long, force: Boolean = false) {
        // Without force, a call is skipped for an already-synced uid or one already syncing. For
        // example, sync(5) after a finished sync(5) returns at once, but sync(5, true) starts
        // over.
        if (uid <= 0 || (!force && syncedUid == uid) || (!force && syncJob?.isActive == true && syncingUid == uid)) return
        // A forced call, or a call for another uid, replaces the running job.
        if (syncJob?.isActive == true && (syncingUid != uid || force)) syncJob?.cancel()
        syncingUid = uid
        syncJob = scope.launch {
            try {
                syncNow(uid, force)
                syncedUid = uid
                syncingUid = 0L
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so the job ends as cancelled and is not reported
                // through onError.
                if (throwable is CancellationException) throw throwable
                onError(throwable)
            }
        }
    }

    fun suppressRestore() {
        syncJob?.cancel()
        backupJob?.cancel()
        downloadJob?.cancel()
        // Clearing both markers makes the next sync run in full.
        syncedUid = 0L
        syncingUid = 0L
        cloudConfigAvailable = false
        sessionStore.ownerUid().takeIf { it > 0L }?.let(sessionStore::suppressRestore)
    }

    private suspend fun syncNow(uid: Long, force: Boolean) {
        val ownerUid = sessionStore.ownerUid()
        if (ownerUid > 0L && ownerUid != uid) {
            // A different HDSky identity owns the restored provider state.
            clearForOwner(uid)
        }
        sessionStore.bindOwner(uid)
        val backup = portalApi.downloadEmbyConfig()
        // A backup that sets hasConfig but has a null config counts as empty.
        cloudConfigAvailable = backup.hasConfig && backup.config != null
        onStatus(cloudConfigAvailable, backup.updatedAtMs)
        // Status is reported before this check, so listeners learn about the backup even when
        // restore is suppressed.
        if (sessionStore.isRestoreSuppressed(uid)) {
            return
        }
        val current = configProvider()
        // The session check runs only when a local config exists. A missing config gives false.
        val localValid = current?.let { localSessionIsValid() } == true
        val hasCloudConfig = backup.hasConfig && backup.config != null
        // The cloud copy wins when forcing or when the local session is invalid. The helper can
        // also choose a restore.
        if (hasCloudConfig && (force || !localValid) ||
            shouldRestoreEmbyCloud(current != null, hasCloudConfig)
        ) {
            // The cloud timestamp is stored and suppression cleared only when restoreConfig
            // reports success.
            if (restoreConfig(requireNotNull(backup.config), backup.updatedAtMs)) {
                sessionStore.setCloudUpdatedAt(backup.updatedAtMs)
                sessionStore.clearRestoreSuppression()
            }
        } else if (shouldAutoBackupEmbyCloud(current != null, localValid, hasCloudConfig)) {
            // Uploads the full config with no fields blanked.
            uploadNow(includeAccessToken = true)
        }
    }

    fun backup(
        ownerUid: Long = 0L,
        password: String = "",
        immediate: Boolean = false,
        onFailure: ((Throwable) -> Unit)? = null
    ): Boolean {
        // A positive explicit uid wins. Otherwise the store's bound owner is used.
        val uid = ownerUid.takeIf { it > 0L } ?: sessionStore.ownerUid()
        if (uid <= 0L || configProvider() == null) {
            // Manual calls report why they failed. Background calls only report that there is no
            // config.
            if (immediate) {
                val message = if (uid <= 0L) "HDSky 账号尚未绑定" else "请先登录 Emby"
                (onFailure ?: onError).invoke(IllegalStateException(message))
            } else onStatus(false, 0L)
            return false
        }
        sessionStore.bindOwner(uid)
        // A blank password keeps any earlier pending one.
        if (password.isNotBlank()) pendingPassword = password
        sessionStore.markChanged()
        // Stops a running sync so it does not overlap the upload of this change.
        syncJob?.cancel(); syncingUid = 0L
        backupJob?.cancel()
        val failureHandler = onFailure ?: onError
        backupJob = scope.launch {
            // Each new call cancels the previous job, so a burst of calls within 350 ms leads to
            // one upload.
            if (!immediate) delay(BACKUP_DEBOUNCE_MS)
            // Up to three tries, 1.5 s apart. Only the last failure reaches the handler, so fail,
            // fail, succeed gives no callback.
            repeat(SYNC_ATTEMPTS) { attempt ->
                try {
                    uploadNow(includeAccessToken = pendingPassword.isNotBlank(), manual = immediate)
                    return@launch
                } catch (throwable: Throwable) {
                    if (throwable is CancellationException) throw throwable
                    if (attempt < SYNC_ATTEMPTS - 1) delay(RETRY_DELAY_MS)
                    else failureHandler(throwable)
                }
            }
        }
        return true
    }

    fun download(ownerUid: Long, onFailure: ((Throwable) -> Unit)? = null) {
        val uid = ownerUid.takeIf { it > 0L } ?: sessionStore.ownerUid()
        if (uid <= 0L) {
            (onFailure ?: onError).invoke(IllegalStateException("HDSky 账号尚未绑定"))
            return
        }
        syncJob?.cancel(); backupJob?.cancel(); downloadJob?.cancel()
        val failureHandler = onFailure ?: onError
        downloadJob = scope.launch {
            try {
                sessionStore.bindOwner(uid)
                val backup = portalApi.downloadEmbyConfig()
                cloudConfigAvailable = backup.hasConfig && backup.config != null
                onStatus(cloudConfigAvailable, backup.updatedAtMs)
                // An empty backup throws here, and the error goes to failureHandler.
                val config = checkNotNull(backup.config) { "当前没有 Emby 云端备份" }
                if (restoreConfig(config, backup.updatedAtMs)) {
                    sessionStore.setCloudUpdatedAt(backup.updatedAtMs)
                }
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                failureHandler(throwable)
            }
        }
    }

    private suspend fun uploadNow(
        includeAccessToken: Boolean = pendingPassword.isNotBlank(),
        manual: Boolean = false
    ): Long {
        // A snapshot, so that a newer password set during the upload survives the check below.
        val password = pendingPassword
        // With no local config, nothing is uploaded and 0 is returned.
        val config = configProvider()?.withPassword(password) ?: return 0L
        // Without the access token, the server name, id and version are blanked.
        val payload = if (includeAccessToken) config else config.copy(
            serverName = "",
            serverId = "",
            serverVersion = ""
        )
        val updatedAt = portalApi.backupEmbyConfig(payload)
        cloudConfigAvailable = true
        sessionStore.setCloudUpdatedAt(updatedAt)
        onStatus(true, updatedAt)
        if (manual) onBackupComplete(updatedAt)
        if (pendingPassword == password) pendingPassword = ""
        return updatedAt
    }

    private companion object {
        const val SYNC_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 1_500L
        const val BACKUP_DEBOUNCE_MS = 350L
    }
}
