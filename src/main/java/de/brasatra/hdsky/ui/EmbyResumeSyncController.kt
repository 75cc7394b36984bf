/*
 * Keeps the resume list in the shared UI state in step with the server and an optional cloud
 * store. sync runs at most one job at a time: it starts a cloud read alongside the server fetch,
 * publishes server items first, then upgrades them with cloud dates and then with enriched
 * history. record pushes a played position to the cloud through a single upload loop per owner.
 * account switches the bound user, bumps a generation counter that async steps check, cancels
 * uploads and forces a resync.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyCloudResume
import de.brasatra.hdsky.data.EmbyResumeDate
import de.brasatra.hdsky.data.EmbyResumeOwner
import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.data.enrichHistory
import de.brasatra.hdsky.data.libraryTaggedItems
import de.brasatra.hdsky.data.mergeEmbyResumeDates
import de.brasatra.hdsky.data.resumeIdentityResolver
import de.brasatra.hdsky.data.versionMemorySession
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EmbyResumeSyncController(
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val visible: (EmbyHistoryEntry) -> Boolean = { true },
    private val cloud: EmbyCloudResume? = null,
    private val boundUid: () -> Long = { 0L },
    private val sessionProvider: () -> EmbySession?
) {
    private var uid = 0L
    // Incremented on each real account change; launched work captures it so results started under
    // an earlier account are dropped.
    private var accountGeneration = 0L
    private var uploadJob: Job? = null
    private var uploadOwner: EmbyResumeOwner? = null
    // Set by each accepted record and cleared by the upload loop before each exchange, so
    // positions recorded mid-exchange cause exactly one more pass.
    private var uploadQueued = false
    private var syncJob: Job? = null
    private var syncJobSession: EmbySession? = null
    // Marks that a sync request arrived while a job ran; the job's finally block reruns sync once.
    private var syncQueued = false

    fun account(value: Long) {
        // Repeating the same uid is a no-op, so it neither cancels uploads nor resyncs.
        if (uid == value) return
        uid = value
        accountGeneration++
        uploadJob?.cancel()
        uploadJob = null
        uploadQueued = false
        sync(true)
    }

    private fun owner(session: EmbySession): EmbyResumeOwner? {
        val bound = uid
        // No owner when no user is bound (uid zero or negative) or boundUid reports a different
        // user, which disables record and cloud reads.
        if (bound <= 0L || boundUid() != bound) return null
        return EmbyResumeOwner(bound, versionMemorySession(session, state.value))
    }

    fun record(session: EmbySession, entry: EmbyHistoryEntry) {
        val resume = cloud ?: return
        val owner = owner(session) ?: return
        // Skips positions under 10 seconds (e.g. 9_999 ms), ids that are empty or longer than 128
        // characters, and types other than movie or episode in any case.
        if (entry.positionMs < 10_000L ||
            entry.item.id.length !in 1..128 ||
            entry.item.type.lowercase(Locale.ROOT) !in setOf("movie", "episode")
        ) return
        val generation = accountGeneration
        scope.launch {
            val date = EmbyResumeDate(entry.item.id, entry.positionMs, entry.lastPlayedAt)
            if (!resume.enqueue(owner, date) ||
                !isCurrent(generation, owner)) return@launch
            uploadQueued = true
            // A running loop for the same owner sees the flag and loops again; otherwise a loop
            // for another owner is replaced.
            if (uploadJob?.isActive == true && uploadOwner == owner) return@launch
            uploadJob?.cancel()
            uploadOwner = owner
            uploadJob = scope.launch {
                while (uploadQueued && isCurrent(generation, owner)) {
                    uploadQueued = false
                    readCloud(owner) { isCurrent(generation, owner) }
                }
            }
        }
    }

    // True while the account generation and the current session's owner are unchanged.
    private fun isCurrent(generation: Long, owner: EmbyResumeOwner?): Boolean {
        if (generation != accountGeneration) return false
        val session = sessionProvider()
        // No session gives a null owner, which matches only a null owner argument.
        return (if (session != null) this.owner(session) else null) == owner
    }

    // Stricter than isCurrent: the provider must also still return this same session.
    private fun isSessionCurrent(session: EmbySession, generation: Long, owner: EmbyResumeOwner?): Boolean =
        sessionProvider() == session &&
            generation == accountGeneration &&
            owner(session) == owner

    private suspend fun readCloud(
        owner: EmbyResumeOwner,
        current: () -> Boolean
    ): Map<String, EmbyResumeDate> =
        try {
            // Timeout, absent cloud or any non-cancellation failure yields an empty map, so sync
            // falls back to server dates alone.
            withTimeoutOrNull(5_000L) {
                cloud?.exchange(owner, current)
            } ?: emptyMap()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyMap()
        }

    fun cancel() {
        syncQueued = false
        syncJob?.cancel()
    }

    fun sync(forceAfterCurrent: Boolean = false) {
        if (watchBackgroundBlocked(state.value)) return
        val session = sessionProvider() ?: return
        if (syncJob?.isActive == true) {
            // Other calls are dropped, since the running job already covers this session.
            if (forceAfterCurrent || syncJobSession != session) syncQueued = true
            return
        }
        syncQueued = false
        syncJobSession = session
        syncJob = scope.launch {
            try {
            val generation = accountGeneration
            val owner = owner(session)
            // The cloud read runs concurrently with the server fetch below.
            val cloudDates = async {
                owner?.let { readCloud(it) { isSessionCurrent(session, generation, it) } }
                    ?: emptyMap()
            }
            val raw = api.resumeItems(session)
            if (!isSessionCurrent(session, generation, owner)) return@launch
            // First pass uses no cloud dates so the list appears without waiting for the cloud.
            val local = aggregateResumeEntries(
                mergeEmbyResumeDates(raw, emptyMap()),
                identity = resumeIdentityResolver(libraryTaggedItems(state.value))
            ).filter(visible)
            state.update {
                it.copy(
                    recentItems = local,
                    // Drop a stale resume-sync error but keep any other error.
                    error = it.error?.takeIf { previous -> previous != RESUME_SYNC_ERROR }
                )
            }
            val cloudMap = cloudDates.await()
            val fast = aggregateResumeEntries(
                mergeEmbyResumeDates(raw, cloudMap),
                identity = resumeIdentityResolver(libraryTaggedItems(state.value))
            ).filter(visible)
            if (!isSessionCurrent(session, generation, owner)) return@launch
            // Replaces the list only if it still equals what this job wrote, so a newer write is
            // not overwritten.
            state.update { if (it.recentItems == local) it.copy(recentItems = fast) else it }
            val enriched = api.enrichHistory(session, raw)
            if (!isSessionCurrent(session, generation, owner)) return@launch
            val complete = aggregateResumeEntries(
                mergeEmbyResumeDates(enriched, cloudMap),
                identity = resumeIdentityResolver(libraryTaggedItems(state.value))
            ).filter(visible)
            state.update { if (it.recentItems == fast) it.copy(recentItems = complete) else it }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The error is only reported for the still-current session and never replaces an
                // existing error.
                if (sessionProvider() == session) {
                    state.update { it.copy(error = it.error ?: RESUME_SYNC_ERROR) }
                }
            } finally {
                // cancel() leaves syncJob set, so a newer job may already be registered; only the
                // job that owns the slot clears it.
                if (syncJob === coroutineContext[Job]) {
                    syncJob = null
                    syncJobSession = null
                }
                // A queued request reruns with force, so it is queued again if another job became
                // active meanwhile.
                if (syncQueued && sessionProvider() != null) sync(forceAfterCurrent = true)
            }
        }
    }

    private companion object {
        const val RESUME_SYNC_ERROR = "继续观看同步失败，请刷新重试"
    }
}
