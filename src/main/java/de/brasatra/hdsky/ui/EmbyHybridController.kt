/*
 * Projects Emby library snapshots from EmbyHybridRepository into a shared MutableStateFlow of
 * EmbyUiState and starts background directory sync once a snapshot is shown. load publishes a
 * cached or freshly fetched snapshot, then a background job refreshes it, overlays per-user
 * favorite and played flags, and enables DirectorySyncCoordinator. Every publish is checked
 * against the current session and an epoch counter, so work started before cancel() or a session
 * change is dropped. When the repository rejects a session, the session's data is cleared and the
 * injected fallback takes over.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.util.Log

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyHybridRepository
import de.brasatra.hdsky.data.EmbyLibrarySettingsStore
import de.brasatra.hdsky.data.HybridRefreshPolicy
import de.brasatra.hdsky.data.HybridSnapshot
import de.brasatra.hdsky.data.directory.DirectorySyncCoordinator
import de.brasatra.hdsky.data.watchLibraryChoices
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * session is read again on every validity check, so a result is applied only if it still belongs
 * to the session the caller returns at that moment.
 */
@Suppress("TooManyFunctions")
class EmbyHybridController(
    context: Context,
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val session: () -> EmbySession?,
    private val fallback: suspend (EmbySession) -> Unit,
) {
    val repository = EmbyHybridRepository(context, api)
    private val settings = EmbyLibrarySettingsStore(
        context.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE),
    )
    /**
     * Generation counter that only cancel() increments; async work records it at start and
     * publishes only while it is unchanged.
     */
    private var epoch = 0L
    private var visible = false
    private var background: Job? = null
    private var manualRefresh: Job? = null
    /**
     * Hooks the owner may assign after construction; they are called when the directory delivers a
     * snapshot or the session is revoked.
     */
    var directoryActivated: (EmbySession) -> Unit = {}
    var directoryRejected: () -> Unit = {}
    /**
     * Directory sync counts as foreground only while the portal is active, no scroll is in
     * progress, nothing is loading and no item is open. Snapshots it delivers are published with
     * the epoch read when the publish starts.
     */
    private val directory = DirectorySyncCoordinator(
        context = context,
        scope = scope,
        repository = repository,
        session = session,
        isForeground = {
            val current = state.value
            PortalForegroundStore.active.value &&
                !WatchScrollGate.busy &&
                !current.loading &&
                !current.detailLoading &&
                !current.loadingPlayback &&
                current.selectedItem == null
        },
        onSnapshot = { owner ->
            scope.launch { repository.current(owner)?.let { publish(it, owner, epoch) } }
            directoryActivated(owner)
        },
        onRejected = {},
    )

    init {
        // Rejection callbacks are moved to Main.immediate so revoke runs on the main dispatcher.
        repository.setOnRejected { rejected ->
            scope.launch(Dispatchers.Main.immediate) { revoke(rejected) }
        }
        scope.launch {
            // Leaving the foreground pauses work; returning re-enables sync only for a session the
            // repository still holds active.
            PortalForegroundStore.active.collect { active ->
                if (!active) pause() else session()?.takeIf(repository::active)?.let(directory::enable)
            }
        }
    }

    private suspend fun revoke(owner: EmbySession) {
        // A rejection for a session that is no longer current is ignored, so it cannot clear a
        // newer session's data.
        if (session() != owner) return
        directoryRejected()
        directory.cancel()
        state.update { it.clearSession() }
        // Cancellation is rethrown; any other fallback failure ends loading and shows a retry
        // message.
        try {
            fallback(owner)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            state.update {
                it.copy(loading = false, error = "暂时无法刷新媒体库，请重试")
            }
        }
    }

    fun visible(value: Boolean) {
        visible = value
        // Only true triggers anything; false does not pause sync.
        if (value) session()?.let(directory::enable)
    }

    fun manual(owner: EmbySession) {
        // Cancelling first means only the latest manual refresh can reach directory.manual.
        manualRefresh?.cancel()
        manualRefresh = scope.launch {
            // A manual directory pass follows only when the forced refresh succeeded and the
            // repository still holds the session active.
            if (refresh(owner, force = true)) directory.manual(owner)
        }
    }

    fun cancel() {
        // Raising the epoch makes every in-flight load, refresh and hydrate fail valid() and skip
        // publishing.
        epoch += 1L
        background?.cancel()
        manualRefresh?.cancel()
        directory.cancel()
        repository.cancel()
    }

    fun pause() {
        background?.cancel()
        manualRefresh?.cancel()
        directory.pause()
        // Unlike cancel, pause keeps the epoch, so a later load or refresh for the same session
        // can still publish.
        scope.launch { repository.releaseSummaryPayload() }
    }

    @Suppress("LongMethod", "ReturnCount")
    suspend fun load(owner: EmbySession): Boolean {
        // false from any early return means nothing was published for this call.
        val request = epoch
        val bootstrap = try {
            repository.load(owner)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("HDSkyHybrid", "bootstrap=direct-fallback error=${error.javaClass.simpleName}")
            return false
        } ?: return false
        if (!valid(owner, request)) return false
        // A bootstrap with no sections forces a network refresh; a failed refresh cancels the
        // repository and counts as a failed load.
        val snapshot = if (bootstrap.sections.isEmpty()) {
            try {
                repository.refresh(owner)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                repository.cancel()
                null
            }
        } else {
            bootstrap
        } ?: return false
        publish(snapshot, owner, request)
        background?.cancel()
        // Starting a new background job cancels the old one, so only one follow-up chain runs. The
        // entry refresh may be skipped when HybridRefreshPolicy says it is not due.
        background = scope.launch {
            refresh(owner, entry = true)
            hydrate(owner, request)
            if (valid(owner, request) && repository.active(owner)) directory.enable(owner)
        }
        return true
    }

    private fun valid(owner: EmbySession, request: Long): Boolean =
        session() == owner && epoch == request

    private suspend fun publish(snapshot: HybridSnapshot, owner: EmbySession, request: Long) {
        // Favorite and played flags already in the UI are carried onto the new snapshot's items,
        // so a publish does not reset them before hydrate runs.
        val hydratedById = state.value.librarySections
            .flatMap { it.items }
            .associateBy { it.id }
        val projected = withContext(Dispatchers.Default) {
            val choices = watchLibraryChoices(snapshot.sections.map { it.library })
            val loadedSettings = settings.load(owner, choices)
            // Only visible libraries go into the ordered list, while defaultLibraryOrder below
            // lists every library in the settings. For example, settings X visible and Y hidden
            // give libraries [X] and defaultLibraryOrder [X, Y].
            val order = loadedSettings.filter { it.visible }.map { it.library }
            val itemsById = snapshot.sections.associate { section ->
                section.library.id to section.items.map { item ->
                    hydratedById[item.id]?.let { hydrated ->
                        item.copy(
                            isFavorite = hydrated.isFavorite,
                            isPlayed = hydrated.isPlayed,
                        )
                    } ?: item
                }
            }
            Triple(loadedSettings, order, buildEmbyLibrarySections(order, itemsById))
        }
        // Checked again because the settings load and projection above suspend.
        if (!valid(owner, request)) return
        val browse = state.value
        val selected = projected.third.firstOrNull {
            it.library.id == browse.selectedLibraryId
        }
        // Home sections are rebuilt only at the library root of the selected library and outside
        // search mode.
        val home = if (selected != null && browse.breadcrumbs.size == 1 && !browse.searchMode) {
            withContext(Dispatchers.Default) {
                buildEmbyHomeSections(selected.items, browse.sortMode, browse.libraryFilter)
            }
        } else {
            null
        }
        // Checked again because building the home sections suspends.
        if (!valid(owner, request)) return
        state.update { current ->
            // Keep already loaded preview items for sections the fresh snapshot left empty
            val previews = current.librarySections
                .filter { it.previewOnly && it.items.isNotEmpty() }
                .associateBy { it.library.id }
            // If the new snapshot has no items for library L but the UI holds a previewOnly
            // section for L with three items, those three are kept, relabelled with the snapshot's
            // library.
            val resumeItems = projected.third.map { section ->
                if (section.items.isEmpty()) {
                    previews[section.library.id]?.copy(library = section.library) ?: section
                } else {
                    section
                }
            }
            val available = projected.first.map { it.library.id }
            // Rebuilt items and home sections are applied only if breadcrumbs, sort, filter and
            // search mode did not change while they were built; otherwise the user's current view
            // is kept.
            val preserveCurrentDetails = home != null &&
                current.breadcrumbs == browse.breadcrumbs &&
                current.sortMode == browse.sortMode &&
                current.libraryFilter == browse.libraryFilter &&
                !current.searchMode
            val visibleItems = if (preserveCurrentDetails) selected!!.items else current.items
            val details = if (preserveCurrentDetails) home!! else current.homeSections
            clearEmbyHomeBrowseState(current.copy(
                libraries = projected.second,
                librarySettings = projected.first,
                librarySections = resumeItems,
                defaultLibraryOrder = available,
                items = visibleItems,
                homeSections = details,
                loading = false,
                error = null,
            ))
        }
    }

    @Suppress("ReturnCount")
    suspend fun refresh(
        owner: EmbySession,
        force: Boolean = false,
        entry: Boolean = false,
    ): Boolean {
        if (!repository.active(owner)) return false
        // Without force, the checkpoint decides whether a network refresh is due. entry is passed
        // through to that check.
        if (!force && !HybridRefreshPolicy.due(
                repository.checkpoint,
                System.currentTimeMillis(),
                entry,
            )
        ) {
            // A skipped refresh still counts as success, so callers continue as if it had run.
            return true
        }
        val request = epoch
        try {
            val snapshot = repository.refresh(owner)
            // A null snapshot or a stale epoch or session leaves state unchanged but still falls
            // through to the active check.
            if (snapshot != null && valid(owner, request)) {
                publish(snapshot, owner, request)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return false
        }
        // Success also requires that the refresh left the repository holding this session active.
        return repository.active(owner)
    }

    @Suppress("TooGenericExceptionCaught")
    internal suspend fun hydrate(owner: EmbySession, request: Long) {
        try {
            // Favorites and item flags are captured before the network calls, so later user
            // changes can be detected.
            val previousFavorites = state.value.favoriteItems
            val current = state.value.librarySections
                .flatMap { it.items }
                .associateBy { it.id }
            val flags = repository.flags(owner)
            Log.i("HDSkyHybrid", "personal=loaded entries=${flags.size}")
            val favorites = api.favoriteItems(owner)
            // Flags are applied only if no cancel() or session switch happened during the fetch
            // and the repository still holds the session active.
            if (!valid(owner, request) || !repository.active(owner)) return
            state.update { latest ->
                fun EmbyMediaItem.apply(): EmbyMediaItem {
                    val newer = current[id]
                    // Items without a server flag stay as they are. If an item changed locally
                    // during the fetch, the local value wins. For example, captured favorite
                    // false, now true, gives true whatever the server flag says.
                    val flag = flags[id] ?: return this
                    if (newer != null &&
                        (
                            newer.isFavorite != isFavorite ||
                                newer.isPlayed != isPlayed
                            )
                    ) {
                        return this
                    }
                    return copy(
                        isFavorite = flag.optBoolean("IsFavorite"),
                        isPlayed = flag.optBoolean("Played"),
                        personalStateKnown = true,
                    )
                }
                latest.copy(
                    librarySections = latest.librarySections.map { section ->
                        section.copy(items = section.items.map { it.apply() })
                    },
                    items = latest.items.map { it.apply() },
                    homeSections = latest.homeSections.map { section ->
                        section.copy(items = section.items.map { it.apply() })
                    },
                    favoriteItems = if (latest.favoriteItems == previousFavorites) {
                        // The server favorites replace the list only if it was not changed during
                        // the fetch.
                        favorites
                    } else {
                        latest.favoriteItems
                    },
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any non-cancellation failure is swallowed, leaving items without personal flags.
            Unit
        }
    }
}

/**
 * Drops all item lists and the error but keeps libraries, settings and loading flags as they are.
 */
private fun EmbyUiState.clearSession(): EmbyUiState = copy(
    librarySections = emptyList(),
    items = emptyList(),
    homeSections = emptyList(),
    recentItems = emptyList(),
    favoriteItems = emptyList(),
    error = null,
)
