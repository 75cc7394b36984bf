/*
 * Runs background refreshes of the watch screen's library data and its opened series details. They
 * run only while the screen is visible and in the foreground, and only when it is not scrolling,
 * loading or showing a selected item. A periodic loop and the visibility, foreground and playback
 * events call tick, which starts one of three jobs: a hybrid refresh when catalog-keyed items
 * exist, a re-fetch of series details that have gone stale, or a signature check that may reload
 * every library. Each job captures the generation counter, and cancel bumps it, so a job that
 * finishes late throws away its results. Checkpoints in the store carry the signature, failure,
 * retry and pending state from one run to the next.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyMediaLibraryCacheStore
import de.brasatra.hdsky.data.WatchRefreshPolicy
import de.brasatra.hdsky.data.WatchRefreshStore
import de.brasatra.hdsky.data.classifiedDetails
import de.brasatra.hdsky.data.libraryTaggedItems
import de.brasatra.hdsky.data.loadVersionSeasons
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * hybridRefresh returning true clears the entry and manual flags. Its default returns false, so
 * with the default those flags stay set.
 */
internal class WatchRefreshCoordinator(
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val store: WatchRefreshStore,
    private val cache: EmbyMediaLibraryCacheStore,
    private val session: () -> EmbySession?,
    private val onDetailsRefreshed: (EmbySession) -> Unit = {},
    private val hybridRefresh: suspend (EmbySession, entry: Boolean, force: Boolean) -> Boolean = { _, _, _ -> false }
) {
    private var visible = false
    private var foreground = true
    private var entry = true
    // Incremented by every cancel. Jobs compare their captured copy with it before writing state
    // or the store.
    private var generation = 0L
    // Ticks before this time return early, which gives a 3-second settle after becoming visible or
    // returning to the foreground.
    private var eligibleAfter = 0L
    private var job: Job? = null
    // Forces a full reload on the next tick and bypasses the policy's due check.
    private var manual = false
    // Keyed by server, user and item id. Holds the time in millis when series details were first
    // opened or last refreshed.
    private val detailFresh = LinkedHashMap<String, Long>()

    init {
        // A busy scroll gate stops any running job, and idle() also blocks new ones while the gate
        // is busy.
        WatchScrollGate.onBusy = { cancel() }
        scope.launch {
            PortalForegroundStore.active.collect { active ->
                foreground = active
                if (!active) this@WatchRefreshCoordinator.cancel() else {
                    entry = true
                    eligibleAfter = System.currentTimeMillis() + 3_000
                }
            }
        }
        // The first tick comes 3 s after construction and then one every 30 s (3 s plus 27 s).
        scope.launch {
            while (isActive) {
                delay(3_000)
                tick()
                delay(27_000)
            }
        }
    }

    fun visible(value: Boolean) {
        visible = value
        if (!value) {
            cancel()
        } else {
            entry = true
            eligibleAfter = System.currentTimeMillis() + 3_000
            // eligibleAfter is set before the delay starts, and delay waits at least 3,000 ms, so
            // this tick is not rejected by the settle check.
            scope.launch { delay(3_000); tick() }
        }
    }

    fun cancel() {
        generation += 1
        job?.cancel()
        job = null
    }

    fun beforePlayback() = cancel()

    // Unlike visible(true), this leaves eligibleAfter unchanged. It only marks the next check as
    // an entry check.
    fun afterPlayback() {
        entry = true
        scope.launch { delay(3_000); tick() }
    }

    // Cancelling clears the running job, so the next tick is not blocked by job?.isActive and
    // performs a forced full reload.
    fun queueManual() {
        manual = true
        cancel()
    }

    private fun detailKey(owner: EmbySession, id: String) = "${owner.serverUrl}|${owner.userId}|$id"

    fun detailOpened(id: String) {
        val owner = session() ?: return
        // putIfAbsent keeps the first open time, so reopening the same series does not postpone
        // its refresh.
        detailFresh.putIfAbsent(detailKey(owner, id), System.currentTimeMillis())
    }

    private fun idle() = visible && foreground && !WatchScrollGate.busy &&
        state.value.selectedItem == null && !state.value.loadingPlayback &&
        !state.value.detailLoading && !state.value.loading

    private fun tick() {
        val owner = session() ?: return
        val now = System.currentTimeMillis()
        // A running job suppresses new ones, so at most one job from tick or refreshDetail is
        // active at a time.
        if (!idle() || now < eligibleAfter || job?.isActive == true) return
        // Catalog-keyed items hand the whole refresh to hybridRefresh, and the series and
        // signature paths below are skipped.
        if (state.value.librarySections.any { it.items.any { item -> item.catalogWorkKey.isNotBlank() } }) {
            job = scope.launch { if (hybridRefresh(owner, entry, manual)) { entry = false; manual = false } }
            return
        }
        // An opened series is re-fetched once its details are ten minutes old.
        val detailItem = state.value.detailItem
        detailItem?.takeIf { it.type.equals("Series", ignoreCase = true) }?.let { detail ->
            val last = detailFresh[detailKey(owner, detail.id)] ?: now
            if (now - last >= 600_000 && !detail.id.startsWith("classified-release:")) {
                refreshDetail(owner, detail)
                return
            }
        }
        val checkpoint = store.load(owner)
        // Here a missing time counts as 0, so an opened classified release with no record is due
        // at once. With a stamp 700,000 ms old it is also due, since 700,000 ≥ 600,000.
        val classifiedDue = !manual && detailItem != null && detailItem.id.startsWith("classified-release:") &&
            now - (detailFresh[detailKey(owner, detailItem.id)] ?: 0L) >= 600_000
        if (!manual && !classifiedDue && !WatchRefreshPolicy.due(checkpoint, now, entry)) return
        val force = manual || classifiedDue
        manual = false
        entry = false
        val request = generation
        job = scope.launch {
            // Tracks the latest checkpoint written, so a failure is recorded on top of the pending
            // flag.
            var pending = checkpoint
            try {
                val signature = api.watchSignature(owner)
                ensureActive()
                if (force || WatchRefreshPolicy.needsFull(checkpoint, signature, now)) {
                    // Saved before loading, so an interrupted reload leaves pending = true for the
                    // policy to see.
                    pending = checkpoint.copy(pending = true)
                    store.save(owner, pending)
                    val selection = state.value
                    val libraries = selection.librarySettings.map { it.library }.ifEmpty { selection.libraries }
                        .filterNot { it.id == "hdsky:recent-added" || it.id == "hdsky:classified-series" }
                        .distinctBy { it.id }
                    if (libraries.isEmpty()) return@launch
                    val itemsByLibrary = libraries.associate { library ->
                        ensureActive()
                        // Throwing CancellationException aborts the reload without recording a
                        // failure.
                        if (!idle()) throw CancellationException("Watch not idle")
                        library.id to api.libraryItems(owner, library.id)
                    }
                    val sections = withContext(Dispatchers.Default) {
                        buildEmbyLibrarySections(selection.libraries, itemsByLibrary)
                    }
                    ensureActive()
                    // Results are discarded if cancel ran, the session changed or the screen
                    // became busy during the loads.
                    if (request != generation || owner != session() || !idle()) throw CancellationException("Watch changed")
                    cache.updateSections(owner, sections)
                    ensureActive()
                    state.update { screen ->
                        if (request != generation || session() != owner || !idle()) return@update screen
                        val sectionItems = sections.firstOrNull { section -> section.library.id == screen.selectedLibraryId }
                            ?.items
                        // The shown items are replaced only at the top breadcrumb level and
                        // outside search mode.
                        val visibleItems = sectionItems?.takeIf { screen.breadcrumbs.size == 1 && !screen.searchMode }
                        screen.copy(
                            librarySections = if (sections == screen.librarySections) screen.librarySections else sections,
                            items = visibleItems ?: screen.items,
                            homeSections = visibleItems?.let { items ->
                                buildEmbyHomeSections(items, screen.sortMode, screen.libraryFilter)
                            } ?: screen.homeSections
                        )
                    }
                    // A classified release is rebuilt locally from the tagged library items
                    // instead of fetched from the server.
                    val classifiedDetail = state.value.detailItem?.takeIf { it.id.startsWith("classified-release:") }
                    if (classifiedDetail != null) {
                        val details = withContext(Dispatchers.Default) {
                            classifiedDetails(classifiedDetail, libraryTaggedItems(state.value))
                        }
                        if (details != null && request == generation && idle() && state.value.detailItem?.id == classifiedDetail.id) {
                            state.update { screen ->
                                screen.copy(
                                    detailItem = details.series,
                                    detailVersions = details.versions,
                                    detailSeasons = details.seasons,
                                    selectedSeasonId = details.seasons.firstOrNull { it.id == screen.selectedSeasonId }?.id ?: details.seasons.firstOrNull()?.id ?: ""
                                )
                            }
                            detailFresh[detailKey(owner, classifiedDetail.id)] = System.currentTimeMillis()
                            onDetailsRefreshed(owner)
                        }
                    }
                    // fullAt is stamped only when the full reload path completed.
                    pending = pending.copy(fullAt = System.currentTimeMillis())
                }
                ensureActive()
                // A successful check resets failures and the retry time and clears pending, but
                // only if no cancel happened meanwhile.
                if (request == generation && owner == session()) store.save(
                    owner,
                    pending.copy(
                        checkedAt = System.currentTimeMillis(),
                        signature = signature,
                        failures = 0,
                        retryAt = 0L,
                        pending = false
                    )
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is never recorded as a failure.
                throw error
            } catch (_: Throwable) {
                // WatchRefreshPolicy.failed computes the failure checkpoint, presumably with
                // failures and retry time, from the pending state.
                if (owner == session()) store.save(owner, WatchRefreshPolicy.failed(pending, System.currentTimeMillis()))
            }
        }
    }

    private fun refreshDetail(owner: EmbySession, item: EmbyMediaItem) {
        val request = generation
        job = scope.launch {
            try {
                val versions = state.value.detailVersions
                // With known versions the seasons come from each version, otherwise from the
                // series' own details.
                val seasons = if (versions.isNotEmpty()) api.loadVersionSeasons(owner, versions)
                else api.seriesDetails(owner, item.id)
                ensureActive()
                // Stale results are dropped if the user navigated to another item or the screen
                // stopped being idle.
                if (request != generation || owner != session() || !idle() || state.value.detailItem?.id != item.id) return@launch
                state.update {
                    it.copy(
                        detailSeasons = seasons,
                        selectedSeasonId = seasons.firstOrNull { season -> season.id == it.selectedSeasonId }?.id
                            ?: seasons.firstOrNull()?.id
                            ?: ""
                    )
                }
                detailFresh[detailKey(owner, item.id)] = System.currentTimeMillis()
                onDetailsRefreshed(owner)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Throwable) {
                // Makes the series due again about a minute later.
                detailFresh[detailKey(owner, item.id)] = System.currentTimeMillis() - 540_000
            }
        }
    }
}
