/*
 * Runs the Emby side of the app. It keeps one MutableStateFlow of EmbyUiState that every
 * controller reads and updates, plus a `session` var that the controllers read through `{ session
 * }` lambdas, so they always see the current login instead of the one present when they were
 * built. Construction wires stores over one SharedPreferences file and then the controllers, many
 * of them lazily, so each is built on first use. Public methods turn UI actions (login, browsing,
 * search, routes, playback) into controller calls. Library and folder loads run through
 * actionRunner, so their failures reach handleActionFailure.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyApiException
import de.brasatra.hdsky.data.EmbyCloudResume
import de.brasatra.hdsky.data.EmbyContentPreferenceStore
import de.brasatra.hdsky.data.EmbyHistoryStore
import de.brasatra.hdsky.data.EmbyLibrarySettingsStore
import de.brasatra.hdsky.data.EmbyMediaLibraryCacheStore
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.data.EmbyPlayerPreferencesStore
import de.brasatra.hdsky.data.EmbyRecentVisibility
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.data.EmbySearchHistoryStore
import de.brasatra.hdsky.data.EmbySeasonBadgeStore
import de.brasatra.hdsky.data.EmbySessionStore
import de.brasatra.hdsky.data.EmbySharedMetadata
import de.brasatra.hdsky.data.EmbyVersionLabelCache
import de.brasatra.hdsky.data.HDSkyImageCache
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.ResumeIdentityLookup
import de.brasatra.hdsky.data.WatchRefreshStore
import de.brasatra.hdsky.data.heroOwner
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.data.isSeriesWork
import de.brasatra.hdsky.data.splitRouteInputs
import de.brasatra.hdsky.diagnostics.ClientDiagnostics
import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.detectDevicePlaybackCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Kotlin runs property initializers and the init block in textual order, so a property may only
 * use properties declared above it at construction time. Lambdas and lazy delegates are the
 * exception, because they are evaluated only when called.
 */
class EmbyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every store here except the media cache and the season and metadata singletons reads and
     * writes this one private preferences file.
     */
    private val preferences = application.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE)
    private val versionLabels = EmbyVersionLabelCache(preferences)
    /**
     * The same version label cache is handed to playbackApi below, so labels recorded by one API
     * are visible to the other.
     */
    internal val api = EmbyApi().also { it.versionLabelCache = versionLabels }
    internal val sessionStore = EmbySessionStore(preferences)
    internal val historyStore = EmbyHistoryStore(preferences)
    private val librarySettingsStore = EmbyLibrarySettingsStore(preferences)
    private val mediaCacheStore = EmbyMediaLibraryCacheStore(application)
    internal val playerPreferencesStore = EmbyPlayerPreferencesStore(preferences)
    internal val contentPreferenceStore = EmbyContentPreferenceStore(preferences)
    internal val routeStore = EmbyRouteStore(preferences)
    private val searchHistoryStore = EmbySearchHistoryStore(preferences)
    /**
     * The policy reads the player preferences only when a source is prepared, so it can refer to
     * the view model before its construction ends.
     */
    internal val playbackApi = EmbyPlaybackApi(versionLabels, EmbyPlaybackPolicyProvider(application, this))
    /**
     * Device capabilities are detected once per view model and kept for its lifetime.
     */
    internal val playbackCapabilities = detectDevicePlaybackCapabilities(application)
    /**
     * This must stay above _state, because initialState() reads session and the stores while
     * _state is being initialized.
     */
    internal var session = sessionStore.restoreSession()
    /**
     * Internal so that the helper classes built with `this` can read and update the state
     * directly.
     */
    internal val _state = MutableStateFlow(initialState())
    val state: StateFlow<EmbyUiState> = _state.asStateFlow()

    /**
     * The resume sync controller is built on the first sync or cancel call. Its owner uid comes
     * from the session store and its visibility filter from this view model.
     */
    internal val resumeSyncController by lazy {
        EmbyResumeSyncController(
            api,
            viewModelScope,
            _state,
            ResumeSyncVisibilityFilter(this),
            EmbyCloudResume(application),
            ResumeSyncOwnerUid(sessionStore),
            { session }
        )
    }

    /**
     * Every state change from a running action goes through _state.update, which applies the
     * transform atomically against the latest value. Failures are routed to handleActionFailure.
     */
    internal val actionRunner = EmbyActionRunner(
        scope = viewModelScope,
        updateState = { transform -> _state.update(transform) },
        onFailure = ::handleActionFailure
    )

    /**
     * When the hybrid controller asks for a library load, it goes straight to libraryController,
     * bypassing the route failover and cloud notifications that loadLibraries adds.
     */
    internal val hybrid by lazy {
        EmbyHybridController(application, api, viewModelScope, _state, { session }) { activeSession ->
            libraryController.loadLibraries(activeSession)
        }
    }

    /**
     * Built eagerly, but its lambdas reach the lazy hybrid and mediaActions only when invoked. The
     * series loader opens on the season of the last watched recent entry and on a 30-episode page
     * derived from its 1-based index. Episode 31 gives (31-1)/30 = page 1, episode 30 gives page
     * 0, and a missing index falls back to 1 and gives page 0; coerceAtLeast keeps an index of 0
     * from producing page -1.
     */
    internal val detailsController = EmbyDetailsController(
        api,
        viewModelScope,
        actionRunner,
        _state,
        EmbySharedMetadata.shared(application),
        EmbySeasonBadgeStore.shared(application),
        { activeSession, parent ->
            // Open the detail on the season and episode page of the last watched episode.
            hybrid.repository.details(
                activeSession,
                parent,
                findDetailResumeEntry(parent, _state.value.recentItems)?.item?.parentIndexNumber,
                ((findDetailResumeEntry(parent, _state.value.recentItems)?.item?.indexNumber ?: 1) - 1)
                    .coerceAtLeast(0) / 30
            )
        },
        { activeSession, item, seasonIndex, page ->
            hybrid.repository.details(activeSession, item, seasonIndex, page)
        },
        { item -> mediaActions.restore(hybrid.repository.bindPublicItem(item)) },
        { session }
    )

    /**
     * Route test results only replace routeHealth in the state.
     */
    private val routeTestCoordinator = EmbyRouteTestCoordinator(viewModelScope) { health ->
        _state.update { it.copy(routeHealth = health) }
    }

    /**
     * Favorite and played toggles go through this controller. It reports errors through showError
     * and gets state and public members through helper objects that hold `this`.
     */
    private val mediaActions by lazy {
        EmbyMediaActions(
            api,
            viewModelScope,
            { session },
            { transform -> _state.update(transform) },
            ::showError,
            application,
            EmbyMediaActionsStateProvider(this),
            EmbyMediaActionsPublicMembers(this)
        )
    }

    /**
     * The settings callback is attached inside also(), so it is already set when the first caller
     * receives the controller. selectLibrary is passed so the controller can open a library
     * itself.
     */
    internal val libraryController: EmbyLibraryController by lazy {
        EmbyLibraryController(
            api,
            viewModelScope,
            librarySettingsStore,
            mediaCacheStore,
            application,
            _state,
            { session },
            ::showError,
            ::selectLibrary
        ).also { controller ->
            controller.onSettingsChanged = LibraryCloudChangeCallback(this)
        }
    }

    /**
     * Building this also forces libraryController to be built, through the restore callback. It
     * creates its own PortalApi instance, separate from the one used by cloudSupport.
     */
    internal val libraryCloudSync: EmbyLibraryCloudSync by lazy {
        EmbyLibraryCloudSync(
            viewModelScope,
            PortalLibraryCloudApi(PortalApi(application)),
            preferences,
            CloudRestoreCallback(libraryController)
        )
    }

    /**
     * Built eagerly and given callbacks rather than controllers, so it can rebuild the state,
     * persist the session and reload libraries without holding the other controllers.
     */
    internal val cloudSupport = EmbyCloudViewModelSupport(
        viewModelScope,
        PortalApi(application),
        api,
        sessionStore,
        routeStore,
        historyStore,
        { session },
        { restored: EmbySession? ->
            watchRefresh.cancel()
            searches.cancel()
            detailsController.clear()
            hybrid.cancel()
            // Like logout, the restore callback stops the watch refresh, search, detail and hybrid
            // work tied to the old session before the restored session, which may be null,
            // replaces it.
            session = restored
        },
        { _state.value },
        { transform -> _state.update(transform) },
        ::initialState,
        ::persistSession,
        ::loadLibraries,
        ::showError
    )

    /**
     * The factory is an invokable object; the trailing () builds the manager from the application
     * and this view model.
     */
    internal val playbackManager: EmbyPlaybackManager by lazy {
        EmbyPlaybackManagerFactory(application, this)()
    }

    /**
     * Switching the playback route depends on playbackManager, so the first switch also builds the
     * manager if it does not exist yet.
     */
    internal val playbackRouteSwitcher by lazy {
        EmbyPlaybackRouteSwitcher(
            viewModelScope,
            _state,
            playbackManager,
            EmbyRouteSwitcherSessionProvider(this),
            EmbyRouteSessionSwitchHandler(this),
            EmbyRouteSwitcherBackup(this)
        )
    }

    /**
     * Route selection receives its session, persistence, cached-media, backup, activation and
     * error hooks as separate objects, each holding this view model.
     */
    private val routeSelectionController by lazy {
        EmbyRouteSelectionController(
            api,
            routeStore,
            _state,
            RouteSelectionSessionProvider(this),
            RouteSelectionSessionSwitch(this),
            RouteSelectionPersist(this),
            RouteSelectionApplyCachedMedia(this),
            viewModelScope,
            RouteSelectionBackup(this),
            RouteSelectionActivate(this),
            RouteSelectionError(this),
            RouteSelectionServerKey(this)
        )
    }

    /**
     * The probe tests a route with a fresh EmbyRouteTester. Recovery after a switch is delegated
     * to playbackManager.recover, and taking that reference builds the playback manager.
     */
    private val autoRouteFailover by lazy {
        val probe = AutoRouteProbe(this, EmbyRouteTester())
        EmbyAutoRouteFailover(
            viewModelScope,
            AutoRouteStateProvider(this),
            AutoRouteSessionProvider(this),
            probe::invoke,
            RouteSwitchAction(this),
            playbackManager::recover
        )
    }

    /**
     * Used by loadLibraries after a network failure. Building it also builds the lazy route
     * selection controller.
     */
    private val browseRouteFailover by lazy {
        EmbyBrowseRouteFailover(
            BrowseStateProvider(this),
            BrowseSessionProvider(this),
            routeSelectionController
        )
    }

    /**
     * Holds the latest library-level load only: init, selectLibrary, refresh and refreshMediaRoom
     * store their job here. Folder loads started by openItem, goBack, clearSearch and refresh are
     * not stored, so cancelling browseJob does not stop them.
     */
    private var browseJob: Job? = null

    /**
     * Properties declared below this block (searches, detailPersonal, watchRefresh,
     * resumeIdentities, recentVisibility) are not yet initialized while it runs.
     */
    init {
        val metadata = EmbySharedMetadata.shared(application)
        val seasonBadges = EmbySeasonBadgeStore.shared(application)
        // Playback metadata observation watches the public state for the whole life of the view
        // model scope.
        observePlaybackMetadata(viewModelScope, state, metadata, seasonBadges::playbackActive)
        // With a restored login, the UI is marked as logged in and loading at once, before any
        // network call.
        session?.let { saved ->
            val routes = ensureCurrentRoute(saved)
            // ensureCurrentRoute has already added the session's server if no allowed route had
            // its URL; orEmpty yields an empty active id when no route URL matches exactly.
            _state.update {
                it.copy(
                    artworkOwner = heroOwner(saved.serverUrl, saved.userId),
                    loggedIn = true,
                    userName = saved.userName,
                    routes = routes,
                    activeRouteId = routes.firstOrNull { route -> route.url == saved.serverUrl }?.id.orEmpty(),
                    loading = true
                )
            }
            // The cached snapshot is shown first, and then the network load replaces it. Both run
            // in one job, so cancelling browseJob stops both.
            browseJob = viewModelScope.launch {
                applyCachedMedia(saved)
                actionRunner.run { loadLibraries(saved) }
            }
        }
    }

    internal val searches by lazy {
        EmbySearchController(
            api,
            viewModelScope,
            _state,
            searchHistoryStore,
            { session }
        )
    }

    private val detailPersonal by lazy {
        EmbyDetailPersonalController(
            viewModelScope,
            _state,
            { session },
            hybrid.repository
        )
    }

    internal val watchRefresh by lazy {
        WatchRefreshCoordinator(
            api,
            viewModelScope,
            _state,
            WatchRefreshStore(preferences),
            mediaCacheStore,
            { session },
            WatchRefreshCapture(detailsController),
            EmbyViewModelWatchRefresh(this)::invoke
        )
    }

    /**
     * A plain instance with no dependencies, created after init.
     */
    internal val resumeIdentities = ResumeIdentityLookup()

    /**
     * Recent-item hiding is stored in the shared preferences and resolved through this view model.
     */
    internal val recentVisibility by lazy {
        EmbyRecentVisibility(preferences, EmbyRecentVisibilityResolver(this))
    }

    fun selectPlaybackVariant(variant: EmbyPlaybackVariant) {
        playbackManager.selectPlaybackVariant(variant)
    }

    fun setServerUrl(value: String) = _state.update { it.copy(serverUrlInput = value) }

    fun setUsername(value: String) = _state.update { it.copy(usernameInput = value) }

    fun setPassword(value: String) = _state.update { it.copy(passwordInput = value) }

    fun setSearchQuery(value: String) = _state.update { it.copy(searchQuery = value) }

    /**
     * Only a positive uid triggers the full cloud sync, but the library and resume sync receive
     * every uid, including 0, unchanged.
     */
    fun syncCloud(uid: Long) {
        if (uid > 0) {
            cloudSupport.sync(uid)
        }
        libraryCloudSync.account(uid)
        resumeSyncController.account(uid)
    }

    private fun handleActionFailure(error: Throwable) {
        // An expired Emby login is recovered through the cloud support.
        if (error is EmbyApiException &&
            (error.statusCode == 401 || error.message?.contains("登录已过期") == true)
        ) {
            cloudSupport.recoverExpiredSession()
        }
    }

    /**
     * Backup requires a login. ownerUid defaults to 0, and the backup is requested with a
     * notification.
     */
    fun backupCloud(ownerUid: Long = 0L) {
        if (session == null) {
            showError("请先登录 Emby")
            return
        }
        cloudSupport.backup(ownerUid, notify = true)
    }

    /**
     * Like backupCloud, this refuses to run without a login and otherwise passes ownerUid through
     * unchanged.
     */
    fun downloadCloud(ownerUid: Long = 0L) {
        if (session == null) {
            showError("请先登录 Emby")
            return
        }
        cloudSupport.download(ownerUid)
    }

    internal fun viewingSession(): EmbySession? = session

    /**
     * routeStore.edit may throw on a malformed address; runCatching turns that into an error
     * message. Editing the active route selects it again so the changed address is applied;
     * editing any other route only triggers a cloud backup.
     */
    internal fun editViewingRoute(id: String, name: String, url: String) {
        val result = runCatching { routeStore.edit(_state.value.routes, id, name, url) }
        result.fold(
            onSuccess = { routes ->
                _state.update { it.copy(routes = routes) }
                if (_state.value.activeRouteId == id) {
                    selectRoute(id)
                } else {
                    cloudSupport.backup()
                }
            },
            onFailure = { showError(it.message ?: "线路地址格式不正确") }
        )
    }

    /**
     * One input may hold several addresses. The message counts what splitRouteInputs finds in the
     * raw text, so two addresses give the plural message with 2, even if the store merged some of
     * them into existing routes.
     */
    fun addRoute(name: String, rawUrl: String) {
        val result = runCatching { routeStore.upsertMany(_state.value.routes, name, rawUrl) }
        result.fold(
            onSuccess = { routes ->
                val count = splitRouteInputs(rawUrl).size
                _state.update {
                    it.copy(
                        routes = routes,
                        message = if (count > 1) "已添加 $count 条线路" else "线路已保存"
                    )
                }
                cloudSupport.backup()
            },
            onFailure = { showError(it.message ?: "线路地址格式不正确") }
        )
    }

    /**
     * Does nothing without a login. Every route in the current state is tested against the active
     * session with one shared tester.
     */
    fun testRoutes() {
        val activeSession = session ?: return
        val tester = EmbyRouteTester()
        routeTestCoordinator.test(_state.value.routes) { route ->
            tester.test(activeSession, route)
        }
    }

    fun selectRoute(routeId: String) {
        routeSelectionController.select(routeId)
    }

    /**
     * Position and play state are passed through so the switcher can restore playback on the new
     * route; onComplete reports whether the switch succeeded.
     */
    fun switchPlaybackRoute(
        routeId: String,
        positionMs: Long,
        wasPlaying: Boolean,
        onComplete: (Boolean) -> Unit,
        forceReload: Boolean = false
    ) {
        playbackRouteSwitcher.switch(routeId, positionMs, wasPlaying, onComplete, forceReload)
    }

    /**
     * At least one route must remain. An id that is not in the list leaves the routes unchanged
     * but still persists them and triggers a backup. Removing the active route of [A, B, C] when A
     * is active selects B, the first remaining route.
     */
    fun removeRoute(routeId: String) {
        val routes = _state.value.routes
        if (routes.size <= 1) {
            showError("至少保留一条线路")
            return
        }
        val remainingRoutes = routes.filterNot { it.id == routeId }
        routeStore.persist(remainingRoutes)
        _state.update { it.copy(routes = remainingRoutes) }
        when {
            _state.value.activeRouteId == routeId -> remainingRoutes.firstOrNull()?.let { selectRoute(it.id) }
            else -> cloudSupport.backup()
        }
    }

    /**
     * Sort and filter changes go through the shared prepareEmbyBrowse helper on the view model
     * scope instead of a controller.
     */
    fun setSortMode(value: EmbySortMode) {
        viewModelScope.prepareEmbyBrowse(_state, sort = value)
    }

    fun setLibraryFilter(value: EmbyLibraryFilter) {
        viewModelScope.prepareEmbyBrowse(_state, filter = value)
    }

    fun setLibraryVisibility(libraryId: String, visible: Boolean) {
        libraryController.setVisibility(libraryId, visible)
    }

    /**
     * Moves use a step of -1 here and +1 in moveLibraryDown; the controller applies the step to
     * the library's position.
     */
    fun moveLibraryUp(libraryId: String) {
        libraryController.move(libraryId, -1)
    }

    fun moveLibraryDown(libraryId: String) {
        libraryController.move(libraryId, 1)
    }

    fun resetLibrarySettings() {
        libraryController.reset()
    }

    /**
     * Fields are checked in order, and only the first blank one is reported. The inputs are
     * captured from the state before launching, so edits made during authentication do not affect
     * this attempt.
     */
    fun login() {
        val current = _state.value
        when {
            current.serverUrlInput.isBlank() -> showError("请输入 Emby 服务器地址")
            current.usernameInput.isBlank() -> showError("请输入 Emby 用户名")
            current.passwordInput.isBlank() -> showError("请输入 Emby 密码")
            else -> actionRunner.launch {
                val obtained = api.authenticate(current.serverUrlInput, current.usernameInput, current.passwordInput)
                // The session is set before persisting and loading, so every `{ session }` lambda
                // sees the new login during loadLibraries.
                session = obtained
                persistSession(obtained)
                val routes = ensureCurrentRoute(obtained)
                _state.update {
                    it.copy(
                        artworkOwner = heroOwner(obtained.serverUrl, obtained.userId),
                        passwordInput = "",
                        loggedIn = true,
                        userName = obtained.userName,
                        routes = routes,
                        activeRouteId = routes.firstOrNull { route -> route.url == obtained.serverUrl }?.id.orEmpty()
                    )
                }
                loadLibraries(obtained)
            }
        }
    }

    /**
     * Work is cancelled and cloud restore is suppressed before the session is cleared. Calling
     * this also builds any of the lazy controllers it cancels that did not exist yet.
     */
    fun logout() {
        searches.cancel()
        watchRefresh.cancel()
        detailsController.clear()
        hybrid.cancel()
        cloudSupport.suppressRestore()
        session = null
        sessionStore.clearSession()
        _state.update {
            // The state is rebuilt from scratch, keeping only the server and user inputs. Routes
            // are loaded here without the allowed-URL filter that initialState applies.
            EmbyUiState(
                serverUrlInput = it.serverUrlInput,
                usernameInput = it.usernameInput,
                routes = routeStore.load(),
                searchHistory = searchHistoryStore.load(),
                recentItems = emptyList(),
                playerPreferences = playerPreferencesStore.load()
            )
        }
    }

    /**
     * The cancellations run before the login check, so work stops even when the call then fails
     * with an error.
     */
    fun selectLibrary(library: EmbyLibrary) {
        searches.cancel()
        detailsController.cancel()
        browseJob?.cancel()
        val activeSession = session
        if (activeSession == null) {
            showError("请先登录 Emby")
            return
        }
        val breadcrumbs = listOf(EmbyBreadcrumb(library.id, library.name))
        // Items already held in the library sections are shown at once, while the full list loads.
        // If no section matches, the list is empty.
        val cachedItems = _state.value.librarySections
            .firstOrNull { it.library.id == library.id }
            ?.items
            .orEmpty()
        _state.update {
            it.copy(
                selectedLibraryId = library.id,
                selectedLibraryName = library.name,
                items = cachedItems,
                homeSections = emptyList(),
                libraryFilter = EmbyLibraryFilter(),
                searchQuery = "",
                searchMode = false,
                breadcrumbs = breadcrumbs,
                detailItem = null,
                detailVersions = emptyList(),
                detailSeasons = emptyList(),
                selectedSeasonId = "",
                selectedItem = null,
                loading = true,
                error = null
            )
        }
        // The new load replaces the browseJob cancelled above. The library becomes the single root
        // breadcrumb.
        browseJob = viewModelScope.launch {
            actionRunner.run { loadItemsNow(activeSession, library.id, breadcrumbs) }
        }
    }

    /**
     * The checks run in this order. An open detail item or version that is not a container plays.
     * A series opens its detail. Any other container pushes a breadcrumb and loads it. Episodes
     * play as episodes. Types other than Movie or Video, for example Audio, play directly. Only
     * Movie and Video open a movie detail.
     */
    fun openItem(item: EmbyMediaItem) {
        val activeSession = session
        if (activeSession == null) {
            showError("请先登录 Emby")
            return
        }
        // Selecting the open detail item or one of its versions plays it directly.
        val isOpenDetail = _state.value.detailItem?.id == item.id ||
            _state.value.detailVersions.any { it.id == item.id }
        if (isOpenDetail && !item.isContainer) {
            playItem(item)
            return
        }
        // This check comes before the container check, so a series that is also a container opens
        // its detail instead of being browsed as a folder.
        if (isSeriesWork(item)) {
            detailsController.openSeries(activeSession, item)
            return
        }
        if (item.isContainer) {
            val breadcrumbs = _state.value.breadcrumbs + EmbyBreadcrumb(item.id, item.name)
            viewModelScope.launch {
                actionRunner.run { loadItemsNow(activeSession, item.id, breadcrumbs) }
            }
            return
        }
        if (item.type.equals("Episode", ignoreCase = true)) {
            playEpisode(item)
            return
        }
        if (!item.type.equals("Movie", ignoreCase = true) && !item.type.equals("Video", ignoreCase = true)) {
            playItem(item)
            return
        }
        detailsController.openMovie(activeSession, item)
    }

    /**
     * The watch refresh is told playback ended even when there is no session. Back then closes the
     * detail first, then search, then pops one breadcrumb. With [Library, Folder] it reloads
     * Library with [Library]. A single breadcrumb returns to the library overview.
     */
    fun goBack() {
        watchRefresh.afterPlayback()
        val activeSession = session ?: return
        if (_state.value.detailItem != null) {
            closeDetail()
            return
        }
        if (_state.value.searchMode) {
            clearSearch()
            return
        }
        val breadcrumbs = _state.value.breadcrumbs
        if (breadcrumbs.size > 1) {
            val previous = breadcrumbs.dropLast(1)
            viewModelScope.launch {
                actionRunner.run { loadItemsNow(activeSession, previous.last().id, previous) }
            }
            return
        }
        _state.update {
            it.copy(
                selectedLibraryId = "",
                selectedLibraryName = "",
                items = emptyList(),
                homeSections = emptyList(),
                breadcrumbs = emptyList()
            )
        }
    }

    /**
     * A blank query behaves like clearing the search and restores the folder view.
     */
    fun search() {
        browseJob?.cancel()
        detailsController.cancel()
        if (_state.value.searchQuery.isBlank()) {
            clearSearch()
            return
        }
        searches.search()
    }

    /**
     * When breadcrumbs exist, the folder shown before the search is loaded again; at the top level
     * only the state is reset.
     */
    fun clearSearch() {
        searches.cancel()
        val activeSession = session ?: return
        _state.update {
            it.copy(
                searchQuery = "",
                submittedSearchQuery = "",
                searchStatus = "idle",
                searchMode = false,
                loading = false,
                error = null
            )
        }
        val breadcrumbs = _state.value.breadcrumbs
        if (breadcrumbs.isNotEmpty()) {
            viewModelScope.launch {
                actionRunner.run { loadItemsNow(activeSession, breadcrumbs.last().id, breadcrumbs) }
            }
        }
    }

    /**
     * While an item is selected for playback, a refresh is only queued for the watch refresh.
     * Otherwise the hybrid refresh always runs, and resume sync runs only away from the top level,
     * since loadLibraries already syncs there.
     */
    fun refresh() {
        if (_state.value.selectedItem != null) {
            watchRefresh.queueManual()
            return
        }
        val activeSession = session ?: return
        hybrid.manual(activeSession)
        if (_state.value.detailItem != null || _state.value.searchMode || _state.value.breadcrumbs.isNotEmpty()) {
            resumeSyncController.sync()
        }
        val detailItem = _state.value.detailItem
        // An open detail is reopened with its force flag set to true, and no folder or library
        // reload follows.
        if (detailItem != null) {
            if (isSeriesWork(detailItem)) {
                detailsController.openSeries(activeSession, detailItem, true)
            } else {
                detailsController.openMovie(activeSession, detailItem, true)
            }
            return
        }
        if (_state.value.searchMode) {
            search()
            return
        }
        val breadcrumbs = _state.value.breadcrumbs
        // At the top level, libraries reload into browseJob; inside a folder, the last breadcrumb
        // reloads in a separate job.
        if (breadcrumbs.isEmpty()) {
            browseJob = viewModelScope.launch {
                actionRunner.run { loadLibraries(activeSession) }
            }
            return
        }
        viewModelScope.launch {
            actionRunner.run { loadItemsNow(activeSession, breadcrumbs.last().id, breadcrumbs) }
        }
    }

    /**
     * Does nothing without a login.
     */
    fun refreshMediaRoom() {
        session?.let { activeSession ->
            browseJob = viewModelScope.launch {
                actionRunner.run { loadLibraries(activeSession) }
            }
        }
    }

    /**
     * Forces a resume sync each time the app returns to the foreground.
     */
    fun onAppForegrounded() {
        resumeSyncController.sync(true)
    }

    /**
     * Only state is reset here: no job is cancelled, and the library and search history stay in
     * place.
     */
    fun resetVideoNavigation() {
        _state.update {
            clearEmbyHomeBrowseState(
                it.copy(
                    searchQuery = "",
                    searchMode = false,
                    breadcrumbs = emptyList(),
                    detailItem = null,
                    detailVersions = emptyList(),
                    detailSeasons = emptyList(),
                    selectedSeasonId = "",
                    selectedItem = null
                )
            )
        }
    }

    /**
     * The player closes first, then the watch refresh resumes and a forced resume sync runs.
     */
    fun closePlayer() {
        playbackManager.close()
        watchRefresh.afterPlayback()
        resumeSyncController.sync(true)
    }

    /**
     * Like playItem, restartItem and resumeItem: the item is unhidden from recents, browse work
     * stops, and the item is bound to the public repository before being handed to the player.
     */
    fun playEpisode(item: EmbyMediaItem) {
        recentVisibility.setHidden(_state.value.artworkOwner, item, false)
        beforePlayback()
        playbackManager.playEpisode(hybrid.repository.bindPublicItem(item))
    }

    fun updatePlayerPreferences(value: EmbyPlayerPreferences) {
        playbackManager.updatePreferences(value)
    }

    fun updateContentPlaybackPreference(itemId: String, value: EmbyContentPlaybackPreference) {
        playbackManager.updateContentPreference(itemId, value)
    }

    fun toggleFavorite(item: EmbyMediaItem) {
        mediaActions.toggleFavorite(item)
    }

    fun togglePlayed(item: EmbyMediaItem) {
        mediaActions.togglePlayed(item)
    }

    fun cancelPendingPersonal(item: EmbyMediaItem, favorite: Boolean) {
        mediaActions.cancelPending(item, favorite)
    }

    fun handlePlaybackEvent(event: EmbyPlaybackEvent) {
        playbackManager.handleEvent(event)
    }

    fun handlePlaybackFailure(failure: EmbyPlaybackFailure) {
        playbackManager.recover(failure)
    }

    /**
     * Route failover gets the first chance. Because || short-circuits, the playback manager sees
     * the failure only when failover declines it.
     */
    fun handleVersionFailure(failure: EmbyPlaybackFailure): Boolean =
        autoRouteFailover.tryFailure(failure) || playbackManager.handleVersionFailure(failure)

    /**
     * The selected season is stored even without a login; with one, the first episode page (0) of
     * that season loads.
     */
    fun selectSeason(seasonId: String) {
        _state.update { it.copy(selectedSeasonId = seasonId) }
        val activeSession = session ?: return
        detailsController.loadPage(activeSession, seasonId, 0)
    }

    /**
     * Uses the season already in the state and does nothing without a login.
     */
    fun selectEpisodePage(page: Int) {
        session?.let { detailsController.loadPage(it, _state.value.selectedSeasonId, page) }
    }

    /** Episodes open the detail of their series; everything else opens as a movie detail. */
    fun openRecentDetails(item: EmbyMediaItem) {
        val activeSession = session ?: return
        if (item.type.equals("Episode", ignoreCase = true) && !item.seriesId.isBlank()) {
            // The series is looked up in the loaded library sections first. If it is not there,
            // the episode is copied with the series id, type Series, and the series name, or the
            // episode name when that is blank.
            val cachedSeries = _state.value.librarySections
                .flatMap { section -> section.items }
                .firstOrNull { it.id == item.seriesId }
            val series = cachedSeries ?: item.copy(
                id = item.seriesId,
                name = item.seriesName.ifBlank { item.name },
                type = "Series"
            )
            detailsController.openSeries(activeSession, series)
        } else {
            detailsController.openMovie(activeSession, item)
        }
    }

    /**
     * The hybrid directory callbacks are reassigned on every call, before the hybrid visibility
     * changes. detailPersonal.start also runs every time, whether the screen becomes visible or
     * hidden.
     */
    fun setWatchVisible(visible: Boolean) {
        if (visible) {
            resumeSyncController.sync()
        }
        watchRefresh.visible(visible)
        hybrid.directoryActivated = detailsController::refreshDirectory
        hybrid.directoryRejected = detailsController::clear
        hybrid.visible(visible)
        detailPersonal.start()
    }

    fun watchDetailOpened(id: String) {
        watchRefresh.detailOpened(id)
    }

    /**
     * Clears the one-shot message after the UI has shown it.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }

    internal fun playItem(item: EmbyMediaItem) {
        recentVisibility.setHidden(_state.value.artworkOwner, item, false)
        beforePlayback()
        playbackManager.play(hybrid.repository.bindPublicItem(item))
    }

    fun removeRecent(item: EmbyMediaItem) {
        // After hiding this item, all recent entries are filtered again through the visibility
        // rule, so any entry that the rule now treats as hidden also disappears.
        recentVisibility.setHidden(_state.value.artworkOwner, item, true)
        _state.update { current ->
            current.copy(
                recentItems = current.recentItems.filter { entry ->
                    !recentVisibility.hidden(current.artworkOwner, entry.item)
                }
            )
        }
    }

    fun restartItem(item: EmbyMediaItem) {
        recentVisibility.setHidden(_state.value.artworkOwner, item, false)
        beforePlayback()
        playbackManager.restart(hybrid.repository.bindPublicItem(item))
    }

    fun resumeItem(item: EmbyMediaItem) {
        recentVisibility.setHidden(_state.value.artworkOwner, item, false)
        beforePlayback()
        playbackManager.resume(hybrid.repository.bindPublicItem(item))
    }

    /** Stops browse work and frees artwork memory before the player starts. */
    private fun beforePlayback() {
        // Playback is flagged in diagnostics and in both shared stores. Then hybrid, watch
        // refresh, browse, resume, search and detail work is paused or cancelled, and loading is
        // cleared because the cancelled loads no longer reach their end.
        ClientDiagnostics.playbackActive(true)
        EmbySeasonBadgeStore.shared(getApplication<Application>()).playbackActive(true)
        EmbySharedMetadata.shared(getApplication<Application>()).playbackActive(true)
        HDSkyImageCache.releaseDecodedArtwork()
        hybrid.pause()
        watchRefresh.beforePlayback()
        browseJob?.cancel()
        resumeSyncController.cancel()
        searches.cancel()
        detailsController.pauseForPlayback()
        _state.update { it.copy(loading = false) }
    }

    internal suspend fun loadLibraries(activeSession: EmbySession) {
        // The resume sync is forced before the library load starts.
        resumeSyncController.sync(true)
        try {
            // When the hybrid load returns false, the library controller loads libraries inside
            // its home preview.
            if (!hybrid.load(activeSession)) {
                libraryController.withHomePreview(activeSession) {
                    libraryController.loadLibraries(activeSession)
                }
            }
        } catch (error: IOException) {
            // A network failure first tries another route before it is reported.
            if (!browseRouteFailover.switch(activeSession)) {
                throw error
            }
            return
        }
        // Both notifications run only after a successful load.
        browseRouteFailover.loaded()
        libraryCloudSync.loaded()
    }

    private suspend fun loadItemsNow(activeSession: EmbySession, parentId: String, breadcrumbs: List<EmbyBreadcrumb>) {
        libraryController.loadItemsNow(activeSession, parentId, breadcrumbs)
    }

    /**
     * The detail state is cleared, but the breadcrumbs stay, so the folder behind the detail
     * remains shown.
     */
    private fun closeDetail() {
        detailsController.cancel()
        _state.update {
            it.copy(
                detailItem = null,
                detailVersions = emptyList(),
                detailSeasons = emptyList(),
                selectedSeasonId = "",
                detailLoading = false
            )
        }
    }

    /** Shows the cached library snapshot while fresh data is loading. */
    internal suspend fun applyCachedMedia(activeSession: EmbySession) {
        // The snapshot is read on the IO dispatcher; without a cached snapshot nothing changes.
        val snapshot = withContext(Dispatchers.IO) { mediaCacheStore.load(activeSession) } ?: return
        // The session may have changed during the suspension, for example by logout or restore, so
        // a snapshot for another session is dropped.
        if (session != activeSession) return
        val before = _state.value
        // Home sections are prepared on the Default dispatcher from the state as it was before.
        // The result may be null, which keeps the current sections.
        val prepared = withContext(Dispatchers.Default) { PreparedCachedMedia(before, snapshot)(this) }
        // Navigation may also have moved during preparation; in that case the prepared sections no
        // longer fit the current state and are discarded.
        if (session != activeSession || _state.value.breadcrumbs != before.breadcrumbs) return
        _state.update { current ->
            val items = when {
                current.breadcrumbs.size == 1 -> snapshot.librarySections
                    .firstOrNull { it.library.id == current.selectedLibraryId }
                    ?.items
                current.breadcrumbs.isNotEmpty() -> snapshot.navigationItems[current.breadcrumbs.last().id]
                else -> null
            }
            current.copy(
                libraries = snapshot.libraries,
                librarySettings = snapshot.librarySettings,
                librarySections = snapshot.librarySections,
                defaultLibraryOrder = snapshot.libraries.map { it.id },
                items = items ?: current.items,
                homeSections = prepared ?: current.homeSections,
                favoriteItems = snapshot.favoriteItems
            )
        }
    }

    /**
     * peek reads the cache synchronously during construction, unlike the suspending load in
     * applyCachedMedia. Recent items always start empty, and only routes with allowed URLs are
     * kept.
     */
    private fun initialState(): EmbyUiState {
        val snapshot = session?.let { mediaCacheStore.peek(it) }
        val serverUrlInput = sessionStore.serverUrl()
        val usernameInput = sessionStore.username()
        return EmbyUiState(
            serverUrlInput = serverUrlInput,
            usernameInput = usernameInput,
            loggedIn = session != null,
            userName = session?.userName.orEmpty(),
            artworkOwner = session?.let { heroOwner(it.serverUrl, it.userId) }.orEmpty(),
            libraries = snapshot?.libraries.orEmpty(),
            librarySettings = snapshot?.librarySettings.orEmpty(),
            librarySections = snapshot?.librarySections.orEmpty(),
            defaultLibraryOrder = snapshot?.libraries?.map { it.id }.orEmpty(),
            favoriteItems = snapshot?.favoriteItems.orEmpty(),
            recentItems = emptyList(),
            routes = routeStore.load().filter { isAllowedEmbyServerUrl(it.url) },
            searchHistory = searchHistoryStore.load(),
            playerPreferences = playerPreferencesStore.load()
        )
    }

    /** Adds the saved server as main route when no allowed route points to it. */
    private fun ensureCurrentRoute(saved: EmbySession): List<EmbyRoute> {
        // The match is an exact string comparison between the route URL and the session's server
        // URL.
        val routes = routeStore.load().filter { isAllowedEmbyServerUrl(it.url) }
        if (routes.any { it.url == saved.serverUrl }) {
            return routes
        }
        // Otherwise the server is inserted with a fixed name, and the list returned by upsert is
        // used.
        return routeStore.upsert(routes, "主线路", saved.serverUrl)
    }

    internal fun persistSession(value: EmbySession) {
        // The username stored is the one in the login input, not the name returned in the session.
        sessionStore.persistSession(value, _state.value.usernameInput)
    }

    internal fun showError(message: String) {
        // Every error also ends the loading state, so the UI does not stay in loading after a
        // failure.
        _state.update { it.copy(loading = false, error = message) }
    }
}
