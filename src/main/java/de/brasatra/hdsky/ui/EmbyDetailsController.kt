/*
 * Loads the detail view for a selected series or movie and writes it into the shared EmbyUiState
 * flow. An open call first tries a fresh cached snapshot, then the hybrid catalog callback, then
 * classified details, and finally per-version and per-season loading through the helper loaders.
 * Every cancel bumps a generation counter; each coroutine captures that value and checks it, along
 * with the active session, before writing state, so late results are dropped. Snapshots are keyed
 * by server, user and item, expire after ten minutes, and are trimmed by count and episode total.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.ClassifiedDetails
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyCatalog
import de.brasatra.hdsky.data.EmbySeasonBadgeStore
import de.brasatra.hdsky.data.EmbySharedMetadata
import de.brasatra.hdsky.data.directoryVersionCandidates
import de.brasatra.hdsky.data.isSeriesWork
import de.brasatra.hdsky.data.loadVersionSeasons
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Detail loading, TTL snapshots, hybrid catalogs and paging. */
internal class EmbyDetailsController(internal val api: EmbyApi, private val scope: CoroutineScope,
    private val actionRunner: EmbyActionRunner, internal val state: MutableStateFlow<EmbyUiState>,
    internal val metadata: EmbySharedMetadata? = null, private val seasonBadges: EmbySeasonBadgeStore? = null,
    private val hybridDetails: (suspend (EmbySession, EmbyMediaItem) -> EmbyCatalog?)? = null,
    internal val hybridPage: (suspend (EmbySession, EmbyMediaItem, Int, Int) -> EmbyCatalog?)? = null,
    private val publicItem: (EmbyMediaItem) -> EmbyMediaItem = { it }, internal val sessionProvider: () -> EmbySession?) {
    // Holds the single in-flight detail coroutine; each open, and loadPage, cancels it before
    // replacing it.
    private var job: Job? = null
    // Incremented by every cancel; launched work compares its captured value to this before
    // writing, so a superseded request cannot overwrite newer state even if it ignores
    // cancellation.
    internal var generation = 0L
    // Insertion order matters: eviction in remember removes snapshots.keys.first(), the
    // earliest-inserted key, and reassigning an existing key keeps its position.
    private val snapshots = LinkedHashMap<String, DetailSnapshot>()
    // at is wall-clock milliseconds, compared against the ten-minute limit in cached.
    private data class DetailSnapshot(val item: EmbyMediaItem?, val versions: List<EmbyMediaItem>, val seasons: List<EmbySeason>, val selected: String, val at: Long)

    // Also resets detailLoading, so the UI is not left in a loading state when no new job follows.
    fun cancel() { generation += 1; job?.cancel(); job = null; state.update { it.copy(detailLoading = false) } }
    fun clear() { cancel(); snapshots.clear() }
    fun pauseForPlayback() { cancel(); snapshots.clear() }
    // The serverUrl|userId| prefix lets remember find every key belonging to the same account.
    private fun key(owner: EmbySession, item: EmbyMediaItem) =
        "${owner.serverUrl}|${owner.userId}|${item.id}"
    // Passes a restored item through publicItem; a directory item with no pending favorite or
    // played target is marked personalStateKnown = false, so those flags are reloaded instead of
    // taken from the snapshot.
    private fun cachedPending(item: EmbyMediaItem): EmbyMediaItem {
        val value = publicItem(item)
        return if (item.directoryWorkID.isBlank() || value.pendingFavoriteTarget != null || value.pendingPlayedTarget != null) {
            value
        } else {
            // Directory items without pending changes must reload their personal state.
            value.copy(personalStateKnown = false)
        }
    }
    // Finds the first item with the same id among current versions, all episodes and the detail
    // item; if that item's personal state is known, its favorite and played flags are copied onto
    // the incoming item, otherwise the item is returned unchanged.
    private fun ownedCopy(state: EmbyUiState, item: EmbyMediaItem): EmbyMediaItem {
        val owned = (state.detailVersions + state.detailSeasons.flatMap { it.episodes } +
            listOfNotNull(state.detailItem)).firstOrNull { it.id == item.id }
        return if (owned?.personalStateKnown != true) {
            item
        } else {
            item.copy(
                isFavorite = owned.isFavorite,
                isPlayed = owned.isPlayed,
                personalStateKnown = true,
            )
        }
    }
    // Returns false when no snapshot exists, when it is 600,000 ms or older (exactly ten minutes
    // counts as expired because of >=), or when a directory item's content version differs from
    // the snapshot item's.
    private fun cached(owner: EmbySession, item: EmbyMediaItem): Boolean {
        val snapshot = snapshots[key(owner, item)] ?: return false
        if (System.currentTimeMillis() - snapshot.at >= 10 * 60_000L) return false
        if (item.directoryWorkID.isNotBlank() && item.directoryContentVersion.isNotBlank() &&
            snapshot.item?.directoryContentVersion != item.directoryContentVersion) return false
        // Cancelling first stops a running load from overwriting the restored view; it also bumps
        // generation.
        cancel()
        val seasons = snapshot.seasons.map { season ->
            season.copy(episodes = season.episodes.map(::cachedPending))
        }
        state.update { it.copy(detailItem = snapshot.item?.let(::cachedPending), detailLoading = false,
            detailVersions = snapshot.versions.map(::cachedPending), detailSeasons = seasons,
            selectedSeasonId = snapshot.selected, detailNotice = null) }
        return true
    }
    // Saves the current detail state under this item's key, and also overwrites every key of the
    // same server and user whose snapshot shows the same detail item id, so aliases of one work
    // stay in step.
    internal fun remember(owner: EmbySession, item: EmbyMediaItem) {
        val current = state.value
        val snapshot = DetailSnapshot(current.detailItem, current.detailVersions, current.detailSeasons,
            current.selectedSeasonId, System.currentTimeMillis())
        (snapshots.keys.filter { snapshots[it]?.item?.id == current.detailItem?.id &&
            it.startsWith("${owner.serverUrl}|${owner.userId}|") }).forEach { snapshots[it] = snapshot }
        snapshots[key(owner, item)] = snapshot
        // Example: five snapshots of 100 episodes each exceed four entries, so the oldest is
        // dropped, leaving four with 400 episodes; the loop stops at one entry, so a single
        // snapshot above 1,500 episodes is kept.
        while (snapshots.size > 4 || snapshots.values.sumOf { s -> s.seasons.sumOf { it.episodes.size } } > 1_500) {
            if (snapshots.size <= 1) break
            snapshots.remove(snapshots.keys.first())
        }
        if (snapshot.seasons.isNotEmpty()) {
            // Launched on scope rather than assigned to job, so cancel does not stop badge
            // recording.
            scope.launch(Dispatchers.IO) { seasonBadges?.record(owner, item, snapshot.versions, snapshot.seasons) }
        }
    }
    fun captureCurrent(owner: EmbySession) { state.value.detailItem?.let { remember(owner, it) } }

    // Reopening the same item id keeps the previously selected season as a fallback; otherwise the
    // hybrid, classified and loader paths run in that order until one handles the request.
    fun openSeries(activeSession: EmbySession, item: EmbyMediaItem, force: Boolean = false) {
        val display = publicItem(item)
        if (!force && cached(activeSession, display)) return
        // Must be read before the state update below empties selectedSeasonId.
        val keep = state.value.detailItem?.id == display.id
        val previousSeason = state.value.selectedSeasonId.takeIf { keep }.orEmpty()
        cancel()
        // Read after cancel, so it equals the freshly incremented generation.
        val request = generation
        state.update { it.copy(detailItem = display, detailVersions = emptyList(), detailSeasons = emptyList(),
            selectedSeasonId = "", detailLoading = true, detailNotice = null) }
        job = scope.launch {
            actionRunner.run {
                if (openHybrid(activeSession, display, request)) return@run
                val instant = openClassified(activeSession, display, request)
                // Stops when classified details were shown, or when the session or generation
                // changed during those awaits.
                if (instant || sessionProvider() != activeSession || request != generation) return@run
                val seasons = loadSeasons(activeSession, loadVersions(activeSession, display))
                state.update { current ->
                    if (sessionProvider() != activeSession || request != generation) {
                        current
                    } else {
                        // Preference: the season whose indexNumber equals the parentIndexNumber of
                        // this item's resume entry in recentItems, then the previously selected
                        // season if still present, then the first season, else an empty id.
                        val selected = seasons.firstOrNull { season ->
                            findDetailResumeEntry(display, current.recentItems)?.item
                                ?.let { season.indexNumber == it.parentIndexNumber } == true
                        }?.id
                            ?: previousSeason.takeIf { id -> seasons.any { it.id == id } }
                            ?: seasons.firstOrNull()?.id.orEmpty()
                        current.copy(
                            detailItem = display,
                            detailSeasons = seasons,
                            selectedSeasonId = selected,
                            detailLoading = false,
                        )
                    }
                }
            }
        }
    }

    // Follows the same cache, hybrid and classified order as openSeries, but ends with versions
    // only and never selects a season.
    fun openMovie(activeSession: EmbySession, item: EmbyMediaItem, force: Boolean = false) {
        val display = publicItem(item)
        if (!force && cached(activeSession, display)) return
        cancel()
        val request = generation
        state.update { it.copy(detailItem = display, detailVersions = emptyList(),
            detailSeasons = emptyList(), selectedSeasonId = "",
            detailLoading = true, detailNotice = null) }
        job = scope.launch {
            actionRunner.run {
                if (openHybrid(activeSession, display, request)) return@run
                val instant = openClassified(activeSession, display, request)
                if (instant || sessionProvider() != activeSession || request != generation) return@run
                // Folder entries are dropped; if nothing remains, for example when only Folder
                // items come back, the list becomes just the displayed item.
                val versions = loadVersions(activeSession, display)
                    .filterNot { it.type.equals("Folder", true) }
                    .ifEmpty { listOf(display) }
                state.update {
                    if (sessionProvider() != activeSession || request != generation) {
                        it
                    } else {
                        it.copy(
                            detailItem = display,
                            detailVersions = versions,
                            detailSeasons = emptyList(),
                            selectedSeasonId = "",
                            detailLoading = false,
                        )
                    }
                }
            }
        }
    }

    // Returns true when the request was handled or has gone stale, false only when the caller
    // should try the next source. The hybrid call gets 4,000 ms; a timeout, a missing callback or
    // an ordinary exception give null, while CancellationException is rethrown so cancelling the
    // job still stops it.
    internal suspend fun openHybrid(owner: EmbySession, item: EmbyMediaItem, request: Long): Boolean {
        val loaded = try {
            withTimeoutOrNull(4_000) { hybridDetails?.invoke(owner, item) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A series catalog is accepted only with seasons; for other items any non-null catalog is
        // used.
        if (loaded != null && (!isSeriesWork(item) || loaded.seasons.isNotEmpty())) {
            // Prefers the catalog entry with the requested id, then the first entry, then the
            // requested item itself.
            val selected = loaded.items.firstOrNull { it.id == item.id } ?: loaded.items.firstOrNull() ?: item
            if (sessionProvider() != owner || request != generation) return true
            state.update { current ->
                val seasonId = loaded.seasons.firstOrNull { season ->
                    findDetailResumeEntry(item, current.recentItems)?.item
                        ?.let { season.indexNumber == it.parentIndexNumber } == true
                }?.id ?: loaded.seasons.firstOrNull()?.id.orEmpty()
                current.copy(detailItem = selected, detailVersions = loaded.items,
                    detailSeasons = loaded.seasons, selectedSeasonId = seasonId,
                    detailLoading = false)
            }
            // Stored under the requested item's key, even when a different catalog entry became
            // the detail item.
            remember(owner, item)
            return true
        }
        // Fallback for directory items: candidate versions from current state, with seasons loaded
        // only for series works. detailItem stays as the open call set it.
        if (item.directoryWorkID.isBlank()) return false
        if (sessionProvider() != owner || request != generation) return true
        val candidates = directoryVersionCandidates(item, state.value)
        val seasons = if (isSeriesWork(item)) api.loadVersionSeasons(owner, candidates) else emptyList()
        if (sessionProvider() != owner || request != generation) return true
        state.update { current ->
            current.copy(detailVersions = candidates, detailSeasons = seasons,
                selectedSeasonId = seasons.firstOrNull { season ->
                    findDetailResumeEntry(item, current.recentItems)?.item
                        ?.let { season.indexNumber == it.parentIndexNumber } == true
                }?.id ?: seasons.firstOrNull()?.id.orEmpty(),
                detailLoading = false,
                detailNotice = if (seasons.isEmpty() && isSeriesWork(item)) "共享目录暂不可用，当前线路未返回可播放分集" else null)
        }
        // Only non-empty season results are snapshotted, so an empty directory answer is retried
        // on the next open.
        if (seasons.isNotEmpty()) remember(owner, item)
        return true
    }

    // Does nothing unless a detail item is shown, the season exists and the item is a directory
    // item with hybridPage set; the page load itself runs in loadSeasonPage with the captured
    // request.
    fun loadPage(owner: EmbySession, seasonId: String, page: Int) {
        val current = state.value; val item = current.detailItem ?: return
        val tab = current.detailSeasons.firstOrNull { it.id == seasonId } ?: return
        if (item.directoryWorkID.isBlank() || hybridPage == null) return
        cancel(); val request = generation
        job = scope.launch {
            actionRunner.run { loadSeasonPage(this@EmbyDetailsController, owner, item, tab, page, request, seasonId) }
        }
    }

    // Fetches the catalog again with a blank content version and applies it only when it is marked
    // local and the session, generation and detail item id are unchanged. This coroutine is not
    // stored in job, so cancel leaves it running; the generation check drops its result.
    fun refreshDirectory(owner: EmbySession) {
        snapshots.clear()
        val item = state.value.detailItem ?: return
        val request = generation
        scope.launch {
            val local = runCatching {
                hybridDetails?.invoke(owner, item.copy(directoryContentVersion = ""))
            }.getOrNull() ?: return@launch
            if (!local.local || sessionProvider() != owner || generation != request ||
                state.value.detailItem?.id != item.id) return@launch
            state.update { current ->
                val tab = current.detailSeasons.firstOrNull { it.id == current.selectedSeasonId }
                // Falls back to the current detail item when the refreshed catalog lacks this id.
                val owned = local.items.firstOrNull { it.id == item.id }
                    ?.let { ownedCopy(current, it) } ?: current.detailItem
                val versions = local.items.map { ownedCopy(current, it) }
                val seasons = local.seasons.map { season ->
                    season.copy(episodes = season.episodes.map { ownedCopy(current, it) })
                }
                // Keeps the selected season id if it still exists, else the season with the old
                // tab's indexNumber, else the first season.
                current.copy(detailItem = owned, detailVersions = versions,
                    detailSeasons = seasons,
                    selectedSeasonId = current.selectedSeasonId.takeIf { id -> seasons.any { it.id == id } } ?: tab?.let { old -> seasons.firstOrNull { it.indexNumber == old.indexNumber }?.id } ?: seasons.firstOrNull()?.id.orEmpty())
            }
            remember(owner, item)
        }
    }

    // Returns false only when no cached classified details exist. Otherwise shows the base details
    // at once and snapshots them, then computes complete details on Dispatchers.Default and shows
    // those if nothing changed meanwhile; it returns true even when stale so the caller stops.
    internal suspend fun openClassified(activeSession: EmbySession, item: EmbyMediaItem, request: Long): Boolean = run {
        val current = state.value
        val base = withContext(Dispatchers.Default) { cachedClassifiedDetails(item, current) } ?: return@run false
        if (sessionProvider() != activeSession || request != generation) return@run true
        openClassifiedDisplay(base)
        remember(activeSession, item)
        val complete = withContext(Dispatchers.Default) {
            refreshClassified(this@EmbyDetailsController, activeSession, item, current, base)
        }
        val presented = withContext(Dispatchers.Default) {
            publicItem(complete.series)
        }
        // The detailItem check skips the refresh once the detail view has been emptied.
        if (sessionProvider() == activeSession && request == generation && state.value.detailItem != null) {
            openClassifiedDisplay(complete.copy(series = presented), true)
            remember(activeSession, item)
        }
        true
    }

    // With refresh = true the current season is kept when the new seasons still contain it;
    // otherwise the resume-matching season, then the first, is chosen.
    private fun openClassifiedDisplay(
        details: ClassifiedDetails,
        refresh: Boolean = false,
    ) {
        state.update { current ->
            val reuse = refresh && details.seasons.any { it.id == current.selectedSeasonId }
            current.copy(
                detailItem = details.series,
                detailVersions = details.versions,
                detailSeasons = details.seasons,
                selectedSeasonId = current.selectedSeasonId.takeIf { reuse } ?: details.seasons
                    .firstOrNull { season ->
                        findDetailResumeEntry(details.series, current.recentItems)?.item
                            ?.let { season.indexNumber == it.parentIndexNumber } == true
                    }?.id
                    ?: details.seasons.firstOrNull()?.id.orEmpty(),
                detailLoading = false,
                detailNotice = null,
            )
        }
    }

    // These loaders receive the controller itself, which is why api, state, generation and related
    // members are internal.
    internal suspend fun loadVersions(owner: EmbySession, item: EmbyMediaItem): List<EmbyMediaItem> =
        SeriesVersionsLoader(this, owner, item).run()

    internal suspend fun loadSeasons(owner: EmbySession, versions: List<EmbyMediaItem>): List<EmbySeason> =
        SeriesSeasonsLoader(this, owner, versions).run()

    internal suspend fun loadDetailedItem(raw: EmbyMediaItem): EmbyMediaItem = SeriesDetailedItemLoader(this, raw).run()
}
