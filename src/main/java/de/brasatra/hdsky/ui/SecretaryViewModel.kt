/*
 * Holds the secretary panel's state for one bound account at a time and keeps it in sync with the
 * portal. bind/unbind count callers, and attach switches the account identity, cancels that
 * account's work and reloads its saved pending operations. monitor polls activity snapshots, tick
 * advances a local clock from the last accepted snapshot, and claim, vote and confirm persist each
 * operation before submitting it. Every coroutine records the identity or binding generation it
 * started under and drops its result if that has changed since.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.secretaryActivities
import de.brasatra.hdsky.data.secretaryArchive
import de.brasatra.hdsky.data.secretarySubmit
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.model.SecretaryOperation
import de.brasatra.hdsky.model.SecretarySnapshot
import de.brasatra.hdsky.model.acceptSecretaryRevision
import de.brasatra.hdsky.model.parseSecretaryArchive
import de.brasatra.hdsky.model.parseSecretaryOperation
import de.brasatra.hdsky.model.secretaryPendingIsResolved
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class SecretaryViewModel(app: Application) : AndroidViewModel(app) {
    private val api = PortalApi(app)
    private val prefs = app.getSharedPreferences("secretary", Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(SecretaryUiState(collapsed = prefs.getBoolean("collapsed", false)))
    val state: StateFlow<SecretaryUiState> = mutableState.asStateFlow()
    /**
     * Per-account prefix for preference keys, built from the uid; blank means no account is bound.
     */
    private var identity = ""
    /**
     * Set only by monitor after a session check matches the uid; start refuses to submit while it
     * is null.
     */
    private var authenticatedUid: Long? = null
    /**
     * Incremented on every account switch so submit jobs can tell their results are stale after
     * each suspension.
     */
    private var bindingGeneration = 0L
    private var bindings = 0
    private var archiveLifeId = ""
    private var archiveRequestVersion = ""
    private var archiveJob: Job? = null
    private val operationJobs = mutableMapOf<String, Job>()
    /**
     * Server time of the last accepted snapshot and the elapsed-realtime reading taken when it
     * arrived; tick extrapolates from this pair.
     */
    private var clockServer = 0L
    private var clockElapsed = 0L

    fun bind(uid: Long) {
        bindings++
        attach(uid)
    }

    /** Releases one [bind]; the last release drops the account, its jobs and its state. */
    fun unbind() {
        // Clamped so an extra unbind cannot push the count negative and make the next bind fail to
        // detach later.
        bindings = (bindings - 1).coerceAtLeast(0)
        if (bindings == 0) attach(0)
    }

    private fun attach(uid: Long) {
        // A uid of zero or less maps to the blank identity, which is how the last unbind detaches.
        val next = if (uid > 0) "https://hdsky.portal.example:$uid" else ""
        // Rebinding the same account keeps its state and running jobs.
        if (identity == next) return
        bindingGeneration++
        operationJobs.values.toList().forEach(Job::cancel)
        operationJobs.clear()
        archiveJob?.cancel()
        identity = next
        archiveLifeId = ""
        archiveRequestVersion = ""
        authenticatedUid = null
        clockServer = 0L
        // Matches the bare "<identity>.pending" key as well as per-request
        // "<identity>.pending.<requestKey>" keys, so entries in either form are restored;
        // unparseable values are skipped and duplicates are merged by request key.
        val pendingPrefix = "$next.pending"
        val pendingOperations = if (next.isBlank()) emptyList() else prefs.all.mapNotNull { (rawKey, value) ->
            if (rawKey != pendingPrefix && !rawKey.startsWith("$pendingPrefix.")) return@mapNotNull null
            val raw = value as? String ?: return@mapNotNull null
            runCatching { parseSecretaryOperation(JSONObject(raw)) }.getOrNull()
        }.distinctBy { it.requestKey }
        // Replaces the whole state, so the old account's snapshot, archive and messages do not
        // leak into the new one.
        mutableState.value = SecretaryUiState(
            pendingOperations = pendingOperations,
            collapsed = prefs.getBoolean("collapsed", false),
        )
    }

    suspend fun monitor(uid: Long) {
        attach(uid)
        val owner = identity
        var needsSession = true
        // Polling ends when the caller's coroutine is cancelled or another account is attached.
        while (coroutineContext.isActive && owner == identity) {
            try {
                if (needsSession) {
                    val profile = api.session()
                    // If the portal session belongs to a different uid, monitoring stops instead
                    // of showing another account's activities.
                    if (owner != identity || profile.account.hdskyUid != uid) return
                    authenticatedUid = uid
                }
                // The first poll sends no revision to get a full snapshot; later polls send the
                // current revision.
                val current = if (needsSession) null else state.value.snapshot?.revision
                val snapshot = api.secretaryActivities(current)
                accept(snapshot, owner)
                // A failure before this line leaves needsSession true, so the session is checked
                // again on the next attempt.
                needsSession = false
                mutableState.update { it.copy(syncError = "") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owner == identity) mutableState.update { it.copy(syncError = "活动同步失败，请重试") }
            }
            // Polls every second normally and backs off to three seconds while the last attempt
            // failed.
            delay(if (state.value.syncError.isEmpty()) 1_000 else 3_000)
        }
    }

    suspend fun tick() {
        while (coroutineContext.isActive) {
            if (clockServer > 0) {
                // Example: serverTimeMs 1,000,000 accepted, then 5,000 ms of elapsed realtime
                // later now becomes 1,005,000.
                mutableState.update { it.copy(now = clockServer + SystemClock.elapsedRealtime() - clockElapsed) }
            }
            delay(1_000)
        }
    }

    private fun accept(next: SecretarySnapshot, owner: String) {
        if (owner != identity) return
        val current = state.value.snapshot
        // acceptSecretaryRevision decides whether the incoming revision may replace the current
        // one; a rejected snapshot also leaves the clock untouched.
        if (!acceptSecretaryRevision(current?.revision, next.revision)) return
        clockServer = next.serverTimeMs
        clockElapsed = SystemClock.elapsedRealtime()
        // lastDrop keeps the previous drop when the new snapshot carries none.
        mutableState.update { it.copy(snapshot = next, lastDrop = next.cici ?: it.lastDrop, now = next.serverTimeMs) }
    }

    fun collapse(value: Boolean) {
        prefs.edit().putBoolean("collapsed", value).apply()
        mutableState.update { it.copy(collapsed = value) }
    }

    fun claim(roundId: String, buttonId: String, refreshWallet: () -> Unit) {
        val drop = state.value.activeDrop
        // Ignores taps on a round that is no longer active, cannot be claimed, or already has a
        // pending claim for this button.
        if (drop?.roundId != roundId || !drop.canClaim || state.value.pendingClaim(roundId, buttonId) != null) return
        if (drop.buttons.none { it.id == buttonId && !it.claimed }) return
        start(SecretaryOperation("claim", roundId, "", buttonId, UUID.randomUUID().toString()), refreshWallet)
    }

    fun vote(lifeId: String, sessionId: String, optionId: String, refreshWallet: () -> Unit) {
        val life = state.value.snapshot?.life ?: return
        // The vote must target the life and session currently shown, and only while it is votable
        // at the extrapolated server time.
        if (state.value.blocked || life.lifeId != lifeId || life.sessionId != sessionId || !life.votable(state.value.now)) return
        if (life.options.none { it.id == optionId }) return
        start(SecretaryOperation("vote", lifeId, sessionId, optionId, UUID.randomUUID().toString()), refreshWallet)
    }

    fun confirm(refreshWallet: () -> Unit) {
        // Resubmits every stored operation not already in flight, reusing each one's request key.
        state.value.pendingOperations
            .filterNot { it.requestKey in state.value.submittingKeys }
            .forEach { start(it, refreshWallet) }
    }

    private fun start(op: SecretaryOperation, refreshWallet: () -> Unit) {
        // No submission is possible until monitor has confirmed the session for this account.
        val uid = authenticatedUid ?: return
        if (identity.isBlank() || op.requestKey in state.value.submittingKeys) return
        val owner = identity
        val generation = bindingGeneration
        val operationKey = "$owner.pending.${op.requestKey}"
        val pendingKey = "$owner.pending"
        val existingRaw = prefs.getString(pendingKey, null)
        val existingRequestKey = existingRaw?.let { raw ->
            runCatching { parseSecretaryOperation(JSONObject(raw)).requestKey }.getOrNull()
        }
        // An entry under the bare pending key for the same request is replaced by the per-request entry.
        val editor = prefs.edit().putString(operationKey, op.json().toString())
        if (existingRequestKey == op.requestKey) editor.remove(pendingKey)
        if (!editor.commit()) {
            mutableState.update { it.copy(message = "无法保存操作记录，请检查设备空间后重试") }
            return
        }
        // The operation is added only once, so confirming a restored operation does not list it
        // twice.
        mutableState.update { current ->
            current.copy(
                pendingOperations = if (current.pendingOperations.contains(op)) current.pendingOperations else current.pendingOperations + op,
                submittingKeys = current.submittingKeys + op.requestKey,
                message = "提交中…",
            )
        }
        // Started lazily so the job is stored in operationJobs before its body runs; otherwise a
        // body finishing right away could reach finally and remove the key before it was added.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val session = api.session()
                // Each check after a suspension drops the result if the account switched
                // meanwhile, since attach already reset the state.
                if (generation != bindingGeneration) return@launch
                if (session.account.hdskyUid != uid) {
                    mutableState.update { it.copy(message = "账号状态已变化，请重新进入聊天室后确认原操作。") }
                    return@launch
                }
                val result = api.secretarySubmit(op)
                if (generation != bindingGeneration) return@launch
                accept(result.snapshot, owner)
                // The stored operation is removed only when the response code marks it resolved;
                // otherwise it stays for confirm.
                if (secretaryPendingIsResolved(result.code)) clearPending(operationKey, op)
                val detail = result.amount?.let { " · 实际到账 $it 银元" }.orEmpty()
                mutableState.update { it.copy(message = result.message + detail) }
                if (result.code == "ok") refreshWallet()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation != bindingGeneration) return@launch
                // Only failures whose HTTP status counts as resolved clear the record; network
                // errors leave it pending so a retry reuses the same request key.
                val deterministic = error is PortalApiException && secretaryPendingIsResolved(httpStatus = error.statusCode)
                if (deterministic) clearPending(operationKey, op)
                mutableState.update {
                    it.copy(message = if (deterministic) error.message.orEmpty() else "结果待确认，请查询状态；确认将沿用同一请求编号。")
                }
            } finally {
                // After an account switch, attach has already cleared the job map and
                // submittingKeys, so nothing is touched.
                if (generation == bindingGeneration) {
                    operationJobs.remove(op.requestKey)
                    mutableState.update { it.copy(submittingKeys = it.submittingKeys - op.requestKey) }
                }
            }
        }
        operationJobs[op.requestKey] = job
        job.start()
    }

    private fun clearPending(key: String, op: SecretaryOperation) {
        // The in-memory list changes only if the removal was written, keeping the UI consistent
        // with storage.
        if (!prefs.edit().remove(key).commit()) return
        mutableState.update { it.copy(pendingOperations = it.pendingOperations - op) }
    }

    fun loadArchive(life: SecretaryLife) {
        val owner = identity
        val archiveKey = "$owner.archive.${life.lifeId}"
        // Switching to another life cancels the previous fetch and clears its loading flag.
        if (archiveLifeId != life.lifeId) {
            archiveJob?.cancel()
            archiveLifeId = life.lifeId
            mutableState.update { it.copy(loadingArchive = false) }
        }
        if (state.value.archive?.lifeId != life.lifeId) {
            // Shows the locally cached archive first; a missing or unparseable cache yields null.
            val cached = prefs.getString(archiveKey, null)?.let { raw ->
                runCatching { parseSecretaryArchive(JSONObject(raw)) }.getOrNull()
            }
            mutableState.update { it.copy(archive = cached) }
        }
        // The archive is already at the life's history revision, so nothing is fetched.
        if (state.value.archive?.revision == life.historyRevision) return
        // Example: life "L1" at history revision 7 gives "L1:7"; a second call with the same value
        // while loading is ignored.
        val requestVersion = "${life.lifeId}:${life.historyRevision}"
        if (state.value.loadingArchive && archiveRequestVersion == requestVersion) return
        archiveJob?.cancel()
        archiveRequestVersion = requestVersion
        mutableState.update { it.copy(loadingArchive = true) }
        archiveJob = viewModelScope.launch {
            try {
                val raw = api.secretaryArchive(life.lifeId)
                val document = parseSecretaryArchive(raw)
                // A response is kept only if the account, the request and the life id still match,
                // so a slow older fetch cannot overwrite a newer one.
                if (owner != identity || requestVersion != archiveRequestVersion || document.lifeId != life.lifeId) return@launch
                prefs.edit().putString(archiveKey, raw.toString()).apply()
                mutableState.update { it.copy(archive = document) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The cached archive stays in state; only a message is shown.
                if (owner == identity) mutableState.update { it.copy(message = "人生档案暂不可用，已保留本地缓存。") }
            } finally {
                // Only the current request clears the loading flag, so a cancelled or superseded
                // fetch cannot hide a newer one's progress.
                if (owner == identity && requestVersion == archiveRequestVersion) {
                    mutableState.update { it.copy(loadingArchive = false) }
                }
            }
        }
    }
}
