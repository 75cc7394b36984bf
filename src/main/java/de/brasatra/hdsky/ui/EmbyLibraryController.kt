/*
 * Loads Emby libraries for a session and drives the shared library UI state. loadLibraries fetches
 * the library list, applies the stored visibility and order settings, loads the items of every
 * visible library concurrently, and then either returns to the home screen or reopens a library
 * through loadItemsNow. loadItemsNow shows already loaded or cached items first and replaces them
 * with a fresh request; any result is dropped once the session or breadcrumbs have changed.
 * withHomePreview wraps a full load with a sequential preview that fills empty sections early. The
 * settings methods edit the visibility and order list and pass the result to applySettings, which
 * persists it, rebuilds sections from the last full load and normally notifies onSettingsChanged.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyLibrarySettingsStore
import de.brasatra.hdsky.data.EmbyMediaLibraryCacheStore
import de.brasatra.hdsky.data.heroOwner
import de.brasatra.hdsky.data.watchLibraryChoices
import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Every coroutine result is checked against sessionProvider before it is written to state, so a
 * load that finishes after a logout or account switch changes nothing. state is shared with the
 * caller and is always changed through update.
 */
internal class EmbyLibraryController(
    internal val api: EmbyApi,
    private val scope: CoroutineScope,
    private val librarySettingsStore: EmbyLibrarySettingsStore,
    internal val mediaCacheStore: EmbyMediaLibraryCacheStore,
    private val imageContext: Context,
    internal val state: MutableStateFlow<EmbyUiState>,
    internal val sessionProvider: () -> EmbySession?,
    private val showError: (String) -> Unit,
    private val onHiddenSelectedLibrary: (EmbyLibrary) -> Unit
) {
    /**
     * Receives the full, undeduplicated settings list after each applySettings call; restoreCloud
     * swaps it for a no-op for the length of its own apply.
     */
    var onSettingsChanged: (List<EmbyLibrarySetting>) -> Unit = {}
    /**
     * loadedOwner and loadedSections remember the last completed full load, so applySettings can
     * restore the real sections of a library that is shown again after being hidden, but only for
     * the same session.
     */
    private var loadedOwner: EmbySession? = null
    private var loadedSections: List<EmbyLibrarySection> = emptyList()

    /** Runs the full load while a home preview fills sections that have no items yet. */
    suspend fun withHomePreview(owner: EmbySession, loadFull: suspend () -> Unit) {
        coroutineScope {
            // A section with items that are not preview-only means a full load has already filled
            // the screen, so no preview job is started.
            val alreadyPreviewed = state.value.librarySections.any {
                it.items.isNotEmpty() && !it.previewOnly
            }
            val preview = if (alreadyPreviewed) null else {
                launch {
                    // The section list is read once when the loop starts, and the libraries are
                    // fetched one after another. A failed library is skipped, and the whole job
                    // stops once the session changes.
                    for (section in state.value.librarySections) {
                        val items = previewAttempt { api.libraryItems(owner, section.library.id) } ?: continue
                        if (sessionProvider() != owner) return@launch
                        state.update { current ->
                            current.copy(
                                librarySections = current.librarySections.map {
                                    // Only sections that are still empty are filled, so a section
                                    // that the full load has already filled is never overwritten
                                    // by preview items.
                                    if (it.library.id == section.library.id && it.items.isEmpty()) {
                                        it.copy(items = items, previewOnly = true)
                                    } else it
                                }
                            )
                        }
                    }
                }
            }
            try {
                loadFull()
                // The two synthetic ids are left out because they are built from other sections
                // and can legitimately stay empty. If any real library is still empty after the
                // full load, the preview is allowed to finish so it can fill that gap.
                val fullIsPartial = state.value.librarySections.any {
                    it.library.id != "hdsky:recent-added" &&
                        it.library.id != "hdsky:classified-series" &&
                        it.items.isEmpty()
                }
                if (fullIsPartial) preview?.join()
            } finally {
                // The preview is cancelled in every other case, including when loadFull throws.
                // Without this, coroutineScope would wait for the preview job before returning.
                preview?.cancel()
            }
        }
    }

    /** Runs one optional step; failures give null, cancellation is rethrown. */
    internal suspend fun <T> previewAttempt(block: suspend () -> T): T? = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }

    /**
     * Loads the libraries, settings, favorites and the full items of every visible library for
     * activeSession, then restores navigation. An error from api.libraries propagates to the
     * caller, while a failed favorites or item request only falls back to earlier data.
     */
    suspend fun loadLibraries(
        activeSession: EmbySession
    ) {
        // Both values are read before any state change, because the navigation decision at the end
        // depends on what was shown before this load.
        val hadNavigation = state.value.breadcrumbs.isNotEmpty()
        val previousHomeLibraryId = state.value.selectedLibraryId
        state.update {
            it.copy(
                artworkOwner = heroOwner(activeSession.serverUrl, activeSession.userId),
                loading = true,
                error = null
            )
        }
        val availableLibraries = watchLibraryChoices(api.libraries(activeSession))
        // Both checks are needed: the first stops a cancelled coroutine, and the second drops the
        // result if another session became active while the request was running.
        coroutineContext.ensureActive()
        if (sessionProvider() != activeSession) return
        val settings = librarySettingsStore.load(activeSession, availableLibraries)
        val libraries = settings
            .filter { it.visible }
            .map { it.library }
        // Sections that are already shown keep their items and only get the refreshed library
        // object. New libraries get an empty preview placeholder until their items arrive.
        val previews = state.value.librarySections.associateBy { it.library.id }
        state.update {
            it.copy(
                libraries = libraries,
                librarySettings = settings,
                librarySections = libraries.map { library ->
                    previews[library.id]?.copy(library = library) ?: EmbyLibrarySection(library, previewOnly = true)
                },
                defaultLibraryOrder = availableLibraries.map { library -> library.id }
            )
        }
        mediaCacheStore.updateLibraries(activeSession, libraries, settings)
        // If favorites fail to load, the favorites already in state are kept; cancellation is
        // still rethrown.
        val loadedFavorites = runCatching {
            api.favoriteItems(activeSession)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            state.value.favoriteItems
        }
        // A null value marks a library whose items failed to load.
        val loadedItemResults = coroutineScope {
            settings
                .filter { it.visible }
                .map { setting ->
                    async {
                        // Each visible library is requested in parallel. previewAttempt turns a
                        // failed request into null, so one broken library does not cancel its
                        // siblings or the rest of the load.
                        setting.library.id to previewAttempt { api.libraryItems(activeSession, setting.library.id) }
                    }
                }
                .awaitAll()
                .toMap()
        }
        if (sessionProvider() != activeSession) return
        val favorites = deduplicateFavoriteItems(loadedFavorites)
        mediaCacheStore.updateFavorites(activeSession, favorites)
        val previousSections = state.value.librarySections.associateBy { it.library.id }
        // A failed library falls back to its previously loaded full items, if any.
        val failedLibraryIds = loadedItemResults
            .filterValues { it == null }
            .keys
        // Example: A loads 10 items, B fails but previously held 5 full items, and C fails with
        // only a preview. Then failedLibraryIds is {B, C}, and loadedItems holds A with its 10
        // items and B with its old 5, while C is absent.
        val loadedItems = loadedItemResults
            .mapNotNull { (libraryId, items) ->
                val resolved = items ?: previousSections[libraryId]?.takeIf { !it.previewOnly }?.items
                resolved?.let { libraryId to it }
            }
            .toMap()
        // Build the completed sections on the Default dispatcher.
        val loadedLibrarySections = withContext(Dispatchers.Default) {
            EmbyCompletedSectionsBuilder(
                libraries,
                loadedItems,
                failedLibraryIds,
                previousSections
            ).build()
        }
        // These fields are set before the state update, so a later applySettings can rebuild
        // hidden and re-shown sections from this result.
        loadedSections = loadedLibrarySections
        loadedOwner = activeSession
        mediaCacheStore.updateSections(
            session = activeSession,
            sections = loadedLibrarySections.filter { !it.previewOnly && (!it.loadFailed || it.items.isNotEmpty()) }
        )
        state.update { current ->
            val sections = loadedLibrarySections.map { section ->
                // Keep the shown preview over a failed full-load preview section.
                val preview = current.librarySections.firstOrNull { it.library.id == section.library.id }
                // A failed section that is still preview-only would replace the preview row shown
                // on screen, so the shown section is kept whenever it has a previewCount.
                if (section.loadFailed && section.previewOnly && preview != null && preview.previewCount != null) preview else section
            }
            current.copy(
                libraries = libraries,
                librarySettings = settings,
                librarySections = sections,
                defaultLibraryOrder = availableLibraries.map { it.id },
                favoriteItems = favorites,
                loading = false
            )
        }
        // Without prior navigation the home screen is shown; otherwise the
        // previously selected library (or the first one) is opened.
        if (!hadNavigation) {
            // Clearing the selection and breadcrumbs leaves the home screen showing the library
            // sections.
            state.update { it.copy(selectedLibraryId = "", selectedLibraryName = "", items = emptyList(), homeSections = emptyList(), breadcrumbs = emptyList()) }
            return
        }
        // The library selected before the reload is preferred; if it has been hidden or removed,
        // the first visible library is used, and with none left the screen falls back to home.
        val target = libraries.firstOrNull { it.id == previousHomeLibraryId } ?: libraries.firstOrNull()
        if (target == null) {
            state.update { it.copy(selectedLibraryId = "", selectedLibraryName = "", items = emptyList(), homeSections = emptyList(), breadcrumbs = emptyList()) }
            return
        }
        val rootCrumbs = listOf(EmbyBreadcrumb(target.id, target.name))
        state.update { it.copy(selectedLibraryId = target.id, selectedLibraryName = target.name, breadcrumbs = rootCrumbs) }
        loadItemsNow(activeSession, target.id, rootCrumbs)
    }

    /**
     * Shows the items under parentId for the given breadcrumb trail. Known items are shown first,
     * then a fresh request replaces them. A failed request with no cached fallback throws to the
     * caller.
     */
    suspend fun loadItemsNow(
        activeSession: EmbySession,
        parentId: String,
        breadcrumbs: List<EmbyBreadcrumb>
    ) {
        if (sessionProvider() != activeSession) return
        state.update { it.copy(breadcrumbs = breadcrumbs, loading = true, error = null) }

        // requested is a snapshot taken after the breadcrumb update; sort mode and filter are read
        // from it, so a later change to either does not affect this run.
        val requested = state.value
        // The synthetic sections are never requested from the server. They use the section's items
        // when present, even an empty list, and otherwise build them with EmbyRecentItemsLoader,
        // always sorted by RECENT.
        if (parentId == "hdsky:recent-added" || parentId == "hdsky:classified-series") {
            val recent = requested.librarySections
                .firstOrNull { it.library.id == parentId }
                ?.items ?: withContext(Dispatchers.Default) { EmbyRecentItemsLoader(parentId, requested).load() }
            val recentSections = buildSections(requested, recent, recent = true)
            if (!isCurrent(activeSession, breadcrumbs)) return
            state.update {
                it.copy(
                    items = recent,
                    homeSections = recentSections,
                    breadcrumbs = breadcrumbs,
                    loading = false,
                    error = null
                )
            }
            return
        }
        // A root library is a single-crumb trail that points at the selected library; every deeper
        // trail is a drilled folder.
        val isRootLibrary = breadcrumbs.size == 1 && breadcrumbs.first().id == state.value.selectedLibraryId
        // A root library whose full items are already loaded is shown
        // without another request.
        if (isRootLibrary) {
            requested.librarySections
                .firstOrNull { it.library.id == parentId }
                ?.takeIf { section -> !section.previewOnly && section.items.isNotEmpty() }
                ?.items
                ?.let { streamed ->
                    val streamedSections = buildSections(requested, streamed)
                    if (!isCurrent(activeSession, breadcrumbs)) return
                    state.update {
                        it.copy(
                            items = streamed,
                            homeSections = streamedSections,
                            breadcrumbs = breadcrumbs,
                            loading = false
                        )
                    }
                    return
                }
        }
        // The root library shows its loaded section at once; drilled
        // folders use the navigation cache instead.
        val cachedItems = if (isRootLibrary) {
            requested.librarySections.firstOrNull { it.library.id == parentId && !it.previewOnly }?.items
        } else {
            mediaCacheStore.load(activeSession)?.navigationItems?.get(parentId)
        }
        val cachedSections = cachedItems?.let { buildSections(requested, it) }
        if (!isCurrent(activeSession, breadcrumbs)) return
        // The cached items are shown while loading stays true. Without a cache, the previous items
        // remain visible until the request finishes.
        state.update { current ->
            current.copy(
                items = cachedItems ?: current.items,
                homeSections = cachedSections ?: current.homeSections,
                breadcrumbs = breadcrumbs,
                loading = true,
                error = null
            )
        }

        val loaded = runCatching {
            // Root libraries load through libraryItems, drilled folders through items.
            if (isRootLibrary) {
                api.libraryItems(activeSession, parentId)
            } else {
                api.items(activeSession, parentId)
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            // A failed request falls back to the cached items. If there are none, the error
            // propagates and state stays in loading.
            cachedItems ?: throw error
        }
        val loadedSections = buildSections(requested, loaded)
        if (!isCurrent(activeSession, breadcrumbs)) return
        // Fresh results go back to the cache that matches their source: drilled folders to the
        // navigation map, root libraries to the library section entry.
        if (!isRootLibrary) {
            mediaCacheStore.updateNavigation(activeSession, parentId, loaded)
        } else {
            state.value.librarySections.firstOrNull { it.library.id == parentId }?.library?.let { library ->
                mediaCacheStore.updateLibrarySection(activeSession, EmbyLibrarySection(library, items = loaded))
            }
        }
        state.update { it.copy(items = loaded, homeSections = loadedSections, loading = false) }
    }

    /** Builds the home sections on the Default dispatcher. */
    private suspend fun buildSections(
        requested: EmbyUiState,
        items: List<EmbyMediaItem>,
        recent: Boolean = false
    ): List<EmbyHomeSection> = withContext(Dispatchers.Default) {
        // Synthetic recent lists ignore the user's sort mode and always sort by RECENT; the
        // library filter applies in both cases.
        buildEmbyHomeSections(
            items = items,
            sortMode = if (recent) {
                EmbySortMode.RECENT
            } else {
                requested.sortMode
            },
            filter = requested.libraryFilter
        )
    }

    /**
     * Breadcrumbs are compared by value, so navigating away and back to an equal trail during a
     * request still counts as current.
     */
    private fun isCurrent(
        session: EmbySession,
        breadcrumbs: List<EmbyBreadcrumb>
    ): Boolean = sessionProvider() == session && state.value.breadcrumbs == breadcrumbs

    fun setVisibility(libraryId: String, visible: Boolean) {
        val current = state.value
        // The last visible library cannot be hidden; the user gets a message instead and nothing
        // is persisted.
        if (!visible && current.librarySettings.count { it.visible } <= 1) {
            state.update { it.copy(message = "至少保留一个媒体库显示") }
            return
        }
        val settings = current.librarySettings.map { setting ->
            if (setting.library.id == libraryId) setting.copy(visible = visible) else setting
        }
        applySettings(settings)
        // If the hidden library was the open one, the callback receives the first library that is
        // still visible.
        if (!visible && current.selectedLibraryId == libraryId) {
            settings.firstOrNull { it.visible }?.library?.let(onHiddenSelectedLibrary)
        }
    }

    fun move(libraryId: String, offset: Int) {
        val settings = state.value.librarySettings.toMutableList()
        val index = settings.indexOfFirst { it.library.id == libraryId }
        val target = index + offset
        if (index < 0 || target !in settings.indices) return
        // Swaps the entry with the one offset places away. Example: index 2 with offset -1 swaps
        // entries 2 and 1; a move past either end does nothing.
        settings[target] = settings[index].also { settings[index] = settings[target] }
        applySettings(settings)
    }

    fun reset() {
        val current = state.value
        val knownIds = current.defaultLibraryOrder.toSet()
        // Libraries in defaultLibraryOrder come back in server order and are all made visible.
        // Settings whose id is not in that order are appended with their visibility unchanged.
        // Example: default order [A, B] with settings [C, B, A] gives [A, B, C].
        val settings = current.defaultLibraryOrder
            .mapNotNull { id -> current.librarySettings.firstOrNull { it.library.id == id } }
            .map { it.copy(visible = true) } +
            current.librarySettings.filter { it.library.id !in knownIds }
        if (settings.isNotEmpty()) applySettings(settings)
    }

    fun restoreCloud(entries: List<Pair<String, Boolean>>) {
        val mounted = state.value.librarySettings
        if (mounted.isEmpty()) return
        val selected = mounted.associateBy { it.library.id }
        // Cloud entries set the order and visibility. Ids that are not mounted are dropped, and
        // mounted libraries missing from the cloud list follow in their current order. A result
        // with no visible library is ignored.
        val cloud = entries.mapNotNull { (id, visible) -> selected[id]?.copy(visible = visible) }
        val cloudIds = cloud.mapTo(mutableSetOf()) { it.library.id }
        val settings = (cloud + mounted.filter { it.library.id !in cloudIds })
            .takeIf { it.isNotEmpty() && it.any { setting -> setting.visible } }
            ?: return
        // Restored settings are applied without notifying the settings listener.
        val previousSettingsChanged = onSettingsChanged
        onSettingsChanged = {}
        try {
            applySettings(settings)
        } finally {
            // The listener is restored in finally, so an exception in applySettings cannot leave
            // it switched off.
            onSettingsChanged = previousSettingsChanged
        }
    }

    private fun applySettings(settings: List<EmbyLibrarySetting>) {
        // Without a session nothing is persisted; the error callback runs instead.
        val activeSession = sessionProvider() ?: return showError("请先登录 Emby")
        librarySettingsStore.persist(activeSession, settings)
        // The raw list is persisted and sent to the listener, but state keeps only the first
        // setting per library id.
        val uniqueSettings = settings.distinctBy { it.library.id }
        val visibleLibraries = uniqueSettings.filter { it.visible }.map { it.library }
        state.update { current ->
            val previousSections = if (loadedOwner == activeSession) loadedSections else emptyList()
            // associateBy keeps the last entry per id, so sections currently in state win.
            // Sections from the last full load only fill libraries that state no longer holds,
            // such as one that was just shown again.
            val byId = (previousSections + current.librarySections).associateBy { it.library.id }
            current.copy(
                libraries = visibleLibraries,
                librarySettings = uniqueSettings,
                librarySections = visibleLibraries.map { library ->
                    byId[library.id] ?: EmbyLibrarySection(library, previewOnly = true)
                }
            )
        }
        onSettingsChanged(settings)
    }

    // Preview job of withHomePreview: fills the home screen with library placeholders, then loads each preview row.
    private suspend fun CoroutineScope.loadHomePreview(owner: EmbySession) {
        // A failed library list ends the preview quietly; settings are resolved the same way as in
        // loadLibraries.
        val libraries = previewAttempt { watchLibraryChoices(api.libraries(owner)) } ?: return
        val settings = librarySettingsStore.load(owner, libraries)
        val visibleLibraries = settings.filter { it.visible }.map { it.library }
        if (sessionProvider() != owner) return

        state.update { current ->
            // Sections that already hold real content are left untouched.
            if (current.librarySections.any { !it.previewOnly && it.items.isNotEmpty() }) {
                current
            } else {
                current.copy(
                    libraries = visibleLibraries,
                    librarySettings = settings,
                    librarySections = visibleLibraries.map { library ->
                        current.librarySections.firstOrNull { it.library.id == library.id }
                            ?: EmbyLibrarySection(library = library, previewOnly = true)
                    },
                    defaultLibraryOrder = libraries.map { it.id },
                )
            }
        }

        // At most four preview rows are fetched at the same time.
        val permits = Semaphore(4)
        visibleLibraries
            .filter { it.id != "hdsky:recent-added" && it.id != "hdsky:classified-series" }
            .forEach { library ->
                launch {
                    val row = permits.withPermit {
                        // The permit covers only the network call, so state updates never hold one
                        // of the four slots.
                        previewAttempt { api.libraryPreview(owner, library) }
                    }
                    if (row != null && sessionProvider() == owner) {
                        state.update { current ->
                            current.copy(
                                librarySections = current.librarySections.map { section ->
                                    if (section.library.id == row.library.id && section.previewOnly) {
                                        // The fetched row replaces the section only while that
                                        // section is still preview-only; it keeps the section's
                                        // loadFailed flag, so a failure recorded by a full load is
                                        // not lost.
                                        row.copy(loadFailed = section.loadFailed)
                                    } else {
                                        section
                                    }
                                },
                            )
                        }
                    }
                }
            }
    }
}
