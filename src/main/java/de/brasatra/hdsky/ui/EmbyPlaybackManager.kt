/*
 * Runs Emby playback for the UI through one manager that reads and writes UI state only through
 * injected lambdas. play, restart, resume and playEpisode all go into prepare. prepare picks a
 * matching history entry, lets the multi-version resolver choose a source, binds that source to
 * its owning session and publishes it. Chapter markers, seasons and the next episode's preloaded
 * source then arrive in background coroutines. Player events enter handleEvent, which filters them
 * by owner and play session, records local history and throttles server reports; failures enter
 * recover, which prepares again at the next recovery step. preparationGeneration and play-session
 * id checks make results from superseded or closed preparations drop out, and close cancels every
 * job.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.os.SystemClock
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyContentPreferenceStore
import de.brasatra.hdsky.data.EmbyDiscIndexClient
import de.brasatra.hdsky.data.EmbyHistoryStore
import de.brasatra.hdsky.data.EmbyMultiVersionPlaybackResolver
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.data.EmbyPlayerPreferencesStore
import de.brasatra.hdsky.data.EmbyVersionPreferenceStore
import de.brasatra.hdsky.data.PlaybackNetworkProfile
import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.data.freshVersionSwitchSource
import de.brasatra.hdsky.data.libraryTaggedItems
import de.brasatra.hdsky.data.playbackEpisode
import de.brasatra.hdsky.data.preferredResumeEntry
import de.brasatra.hdsky.data.resolvePlaybackSeasons
import de.brasatra.hdsky.data.resumeIdentityResolver
import de.brasatra.hdsky.data.sameMediaWork
import de.brasatra.hdsky.data.versionMemorySession
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.PlaybackHealthGate
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyDiscPlaybackMode
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.requiresDiscIndex
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds no UI state of its own: stateProvider reads the current EmbyUiState and updateState
 * applies copy-based changes. sessionProvider is read again after each suspension so that work
 * started under one login is not published under another.
 */
class EmbyPlaybackManager(
    private val appContext: Context,
    internal val api: EmbyApi,
    internal val playbackApi: EmbyPlaybackApi,
    private val historyStore: EmbyHistoryStore,
    private val preferencesStore: EmbyPlayerPreferencesStore,
    internal val contentPreferenceStore: EmbyContentPreferenceStore,
    private val scope: CoroutineScope,
    internal val sessionProvider: () -> EmbySession?,
    internal val stateProvider: () -> EmbyUiState,
    internal val capabilitiesProvider: () -> EmbyDevicePlaybackCapabilities,
    updateState: (EmbyUiState.() -> EmbyUiState) -> Unit,
    private val showError: (String) -> Unit,
    internal val directoryContext: (
        suspend (EmbySession, EmbyMediaItem) -> List<EmbySeason>
    )? = null,
    internal val onPlaybackStopped: () -> Unit,
    private val onResumeCheckpoint: (EmbySession, EmbyHistoryEntry) -> Unit
) {
    /**
     * Kept as a property so the member function updateState can share the constructor parameter's
     * name and still reach the lambda.
     */
    private val stateUpdater = updateState

    /** Applies a state change; the receiver lambda is the current state. */
    internal fun updateState(change: EmbyUiState.() -> EmbyUiState) = stateUpdater(change)

    private var recoveryJob: Job? = null
    private var nextPreloadJob: Job? = null
    /**
     * Keyed by item id and filled by the next-episode preload. The resolver's prepare lambda
     * removes the entry and reuses it only if the owning session matches. Otherwise the entry is
     * still removed and a fresh source is prepared.
     */
    private val preloadedSources = ConcurrentHashMap<String, EmbyPlaybackSource>()
    /**
     * Play session ids whose STOP, CLOSE or completion was already handled. Set.add returning
     * false marks a duplicate, which handleEvent then drops.
     */
    internal val stoppedPlaySessions = ConcurrentHashMap.newKeySet<String>()
    private val historyWriteMutex = Mutex()
    /**
     * Maps play session id to the session that prepared it. handleEvent and recover ignore sources
     * with no owner here, so every source must pass through bindPlaybackOwner first.
     */
    private val sourceOwners = PlaybackSessionOwners()
    /**
     * The four timestamps are wall-clock milliseconds used to throttle work. Local progress runs
     * every 5 s, server reports every 10 s, history writes every 5 s and resume checkpoints every
     * 10 s. Starting at 0 lets the first event of each kind pass.
     */
    private var lastLocalProgressAt = 0L
    private var lastServerReportAt = 0L
    private var lastHistoryWriteAt = 0L
    private var lastResumeCheckpointAt = 0L
    private val discIndexClient = EmbyDiscIndexClient()
    /**
     * Mode 0 is Context.MODE_PRIVATE. Both the resolver and the version switcher share this store.
     */
    private val versionPreferences =
        EmbyVersionPreferenceStore(appContext.getSharedPreferences("emby_local_versions", 0))
    /**
     * Incremented by prepare and close. Background work captures the value and discards its result
     * once the value has changed.
     */
    internal var preparationGeneration = 0L
    private var prepareJob: Job? = null
    private val versionResolver = EmbyMultiVersionPlaybackResolver(
        api = api,
        prepare = { session, item, capabilities, routeLatencyMs ->
            preloadedSources.remove(item.id)?.takeIf {
                sourceOwners.owner(it.playSessionId) == session
            } ?: playbackApi.prepare(
                session = session,
                item = item,
                capabilities = capabilities,
                routeLatencyMs = routeLatencyMs
            )
        },
        preferences = versionPreferences,
        policy = { session ->
            PlaybackNetworkProfile.policy(
                appContext,
                session.serverUrl,
                stateProvider().playerPreferences
            )
        }
    )
    /**
     * The switcher reaches back into this manager through these lambdas: it prepares targets,
     * prepares the original source, stops the original through reportRouteSwitchStop and loads
     * seasons.
     */
    private val versionSwitcher = EmbyVersionSwitchController(
        scope = scope,
        state = stateProvider,
        update = updateState,
        session = sessionProvider,
        preferences = versionPreferences,
        prepareTarget = { session, item, source, variant ->
            bindPlaybackOwner(session, item, freshVersionSwitchSource(
                previous = source,
                fresh = playbackApi.prepare(
                    session = session,
                    item = item,
                    recoveryStep = if (variant.method == EmbyPlayMethod.DIRECT_STREAM) 2 else 0,
                    capabilities = capabilitiesProvider(),
                    routeLatencyMs = activeRouteLatency()
                ),
                item = item,
                requested = variant
            ))
        },
        prepareOriginal = { session, item ->
            prepareSource(
                session = session,
                item = item,
                recoveryStep = 0,
                capabilities = capabilitiesProvider(),
                routeLatencyMs = activeRouteLatency()
            )
        },
        stopOriginal = ::reportRouteSwitchStop,
        contentPreference = contentPreferenceStore::load,
        targetSeasons = { session, item ->
            if (item.directoryWorkID.isNotBlank() && directoryContext != null)
                directoryContext.invoke(session, item)
            else if (item.type.equals("Episode", ignoreCase = true)) {
                val current = stateProvider()
                api.resolvePlaybackSeasons(session, item, current.copy(playbackSeasons = emptyList()))
            } else emptyList()
        }
    )

    fun play(
        item: EmbyMediaItem,
        discPlaybackMode: EmbyDiscPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE
    ) {
        prepare(item, discPlaybackMode)
    }

    fun restart(item: EmbyMediaItem) {
        // startAtZero keeps the resume entry lookup but publishes a resume position of 0.
        prepare(item, EmbyDiscPlaybackMode.FAST_TITLE, startAtZero = true)
    }

    fun resume(item: EmbyMediaItem) {
        // preferPureResume asks the API for a preferred resume entry, but only for items without a
        // directoryWorkID.
        prepare(item, EmbyDiscPlaybackMode.FAST_TITLE, preferPureResume = true)
    }

    fun playEpisode(item: EmbyMediaItem) {
        prepare(item, EmbyDiscPlaybackMode.FAST_TITLE)
    }

    fun updatePreferences(preferences: EmbyPlayerPreferences) {
        // Persisted on the calling thread before the state changes.
        preferencesStore.persist(preferences)
        updateState { copy(playerPreferences = preferences) }
    }

    fun updateContentPreference(
        itemId: String,
        preference: EmbyContentPlaybackPreference
    ) {
        // The write is started on IO and not awaited, so state reflects the choice at once even
        // while the write is pending.
        scope.launch(Dispatchers.IO) { contentPreferenceStore.persist(itemId, preference) }
        // The player builds the next choice on the state's preference, so an audio choice is kept by a later subtitle choice.
        updateState { if (selectedItem?.id == itemId) copy(contentPlaybackPreference = preference) else this }
    }

    fun reportRouteSwitchStop(
        item: EmbyMediaItem,
        source: EmbyPlaybackSource,
        positionMs: Long
    ) {
        // Synthesizes a paused STOP with duration 0, so it goes through the same owner and
        // duplicate-stop rules as a player STOP. A negative position is clamped to 0. With
        // duration 0, recordLocalProgress falls back to the runtime stored in history.
        handleEvent(EmbyPlaybackEvent(
            item,
            source,
            EmbyPlaybackEventName.STOP,
            positionMs.coerceAtLeast(0),
            0L,
            isPaused = true,
            playbackRate = stateProvider().playerPreferences.playbackRate
        ))
    }

    fun selectPlaybackVariant(variant: EmbyPlaybackVariant) {
        versionSwitcher.select(variant)
    }

    fun handleEvent(event: EmbyPlaybackEvent) {
        // Events from sources with no recorded owner are dropped. Events other than STOP are also
        // dropped once the signed-in session differs from the owner. A late STOP is still reported
        // to the old owner.
        val owner = sourceOwners.owner(event.source.playSessionId)
        val session = sessionProvider()
        if (owner == null || (event.name != EmbyPlaybackEventName.STOP &&
                session != owner)) return
        // Progress from a source that is no longer the current one would overwrite the new item's
        // position, so it is ignored.
        if (event.name == EmbyPlaybackEventName.TIME_UPDATE &&
            stateProvider().playbackSource?.playSessionId != event.source.playSessionId
        ) return
        // VERSION_READY, or a START whose source has no video stream, counts as a version switch
        // taking effect. It is accepted only if play session id, url and selected item all still
        // match the current state.
        if (event.name == EmbyPlaybackEventName.VERSION_READY ||
            event.name == EmbyPlaybackEventName.START && event.source.videoStream == null) {
            if (stateProvider().playbackSource?.playSessionId != event.source.playSessionId ||
                stateProvider().playbackSource?.url != event.source.url ||
                stateProvider().selectedItem?.id != event.item.id) return
            versionSwitcher.started(event)
            // Only an explicit user choice is remembered as this item's preferred media source.
            if (stateProvider().selectedItem?.explicitVersionSelection == true) {
                sessionProvider()?.let { currentSession ->
                    versionPreferences.save(
                        versionMemorySession(currentSession, stateProvider()),
                        event.item,
                        event.source.mediaSourceId
                    )
                }
            }
            // VERSION_READY only confirms the switch; a START continues below as a normal start.
            if (event.name == EmbyPlaybackEventName.VERSION_READY) return
        }
        val reportAt = System.currentTimeMillis()
        // Completion means within 1 s of the end. For example, with duration 3_600_000, any
        // position from 3_599_000 upward counts.
        val completed = event.name == EmbyPlaybackEventName.TIME_UPDATE &&
            event.durationMs > 0 && event.positionMs >= event.durationMs - 1_000
        // STOP or completion is handled once per play session. A STOP after a completed
        // TIME_UPDATE is dropped here too.
        // Closing the player ends the play session like STOP does.
        if ((event.name == EmbyPlaybackEventName.STOP || event.name == EmbyPlaybackEventName.CLOSE || completed) &&
            !stoppedPlaySessions.add(event.source.playSessionId)) return
        // Local progress is skipped for START and for TIME_UPDATEs less than 5 s after the last
        // recorded one. It is also skipped when the signed-in session is not the owner, so a late
        // STOP from an old session reaches the server but not the local history.
        if (event.name != EmbyPlaybackEventName.START &&
            (event.name != EmbyPlaybackEventName.TIME_UPDATE ||
                reportAt - lastLocalProgressAt >= 5_000) &&
            session == owner) {
            recordLocalProgress(event, owner, reportAt)
            if (event.name == EmbyPlaybackEventName.TIME_UPDATE) lastLocalProgressAt = reportAt
        }
        // Only a START of the current source clears the loading flag and any pending message or
        // error.
        if (event.name == EmbyPlaybackEventName.START &&
            stateProvider().playbackSource?.playSessionId == event.source.playSessionId) {
            updateState { copy(loadingPlayback = false, playbackStatusMessage = null, error = null) }
        }
        // TIME_UPDATE reports to the server go out at most every 10 s. A completion always goes
        // out, and a skipped update leaves lastServerReportAt unchanged.
        if (event.name == EmbyPlaybackEventName.TIME_UPDATE &&
            reportAt - lastServerReportAt < 10_000 &&
            !completed) return
        if (event.name == EmbyPlaybackEventName.TIME_UPDATE) lastServerReportAt = reportAt
        // Reported with the owner session rather than the current one. Failures are swallowed, so
        // reporting never affects playback.
        scope.launch {
            runCatching { playbackApi.report(owner, event) }
        }
    }

    fun recover(failure: EmbyPlaybackFailure) {
        // The version switcher gets first claim on a failure. If it handles the failure, no
        // recovery step runs here.
        if (versionSwitcher.failed(failure)) return
        val current = stateProvider().playbackSource ?: return
        if (sourceOwners.owner(failure.source.playSessionId) != sessionProvider()) return
        if (current.playSessionId != failure.source.playSessionId) return
        // The next step is derived from the failed source's recoveryStep. A null result means no
        // step is left, and the user sees the exhausted-recovery error.
        val recovery = nextPlaybackRecovery(failure.source.recoveryStep)
        if (recovery == null) {
            showRecoveryExhausted(failure.reason)
            return
        }
        val session = sessionProvider()
        if (session == null) {
            showError("请先登录 Emby")
            return
        }
        // Only one recovery runs at a time; a newer failure replaces the older attempt.
        recoveryJob?.cancel()
        recoveryJob = scope.launch {
            updateState {
                copy(
                    loadingPlayback = true,
                    resumePositionMs = 0,
                    playbackStatusMessage = "播放失败，正在返回 Emby：${recovery.label}",
                    error = null
                )
            }
            try {
                val prepared = prepareSource(
                    session = session,
                    item = failure.item,
                    recoveryStep = recovery.step,
                    capabilities = capabilitiesProvider(),
                    routeLatencyMs = activeRouteLatency()
                )
                if (stateProvider().playbackSource?.playSessionId !=
                    failure.source.playSessionId) return@launch
                updateState {
                    copy(
                        selectedItem = failure.item,
                        playbackSource = prepared,
                        loadingPlayback = true,
                        resumePositionMs = 0,
                        playbackStatusMessage = "已切换到 ${prepared.resolution ?: "Emby"} · ${recovery.label}",
                        error = null
                    )
                }
                // Cleared only on success. On failure the finished job stays referenced until the
                // next cancel.
                recoveryJob = null
            } catch (error: Throwable) {
                // Rethrowing cancellation keeps a cancelled recovery from showing an error.
                if (error is CancellationException) throw error
                // The error is shown only while the failed source is still the one in state.
                if (stateProvider().playbackSource?.playSessionId == failure.source.playSessionId) {
                    updateState {
                        copy(
                            loadingPlayback = false,
                            playbackStatusMessage = null,
                            error = "Emby ${recovery.label}失败：${error.message ?: "未知错误"}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns whether the version switcher consumed the failure.
     */
    fun handleVersionFailure(failure: EmbyPlaybackFailure) = versionSwitcher.failed(failure)

    fun close() {
        versionSwitcher.cancel()
        // The generation is bumped before the jobs are cancelled. Any job already past its last
        // suspension then fails its generation check instead of writing state.
        preparationGeneration += 1
        prepareJob?.cancel()
        prepareJob = null
        recoveryJob?.cancel()
        recoveryJob = null
        nextPreloadJob?.cancel()
        nextPreloadJob = null
        // Drops both pending cache preloads and preloaded sources, so the next play prepares from
        // scratch.
        EmbyPlaybackCache.cancelPreloads()
        preloadedSources.clear()
        updateState { copy(selectedItem = null, playbackSource = null, loadingPlayback = false, resumePositionMs = 0L, preloadedItem = null) }
    }

    private fun prepare(
        item: EmbyMediaItem,
        discPlaybackMode: EmbyDiscPlaybackMode,
        preferPureResume: Boolean = false,
        startAtZero: Boolean = false
    ) {
        val originalItem = item
        val playbackItem = playbackEpisode(originalItem)
        val session = sessionProvider()
        if (session == null) {
            showError("请先登录 Emby")
            return
        }
        // elapsedRealtime is monotonic, so the preparation time below stays valid if the wall
        // clock changes.
        val requestedAt = SystemClock.elapsedRealtime()
        versionSwitcher.cancel()
        // The new generation supersedes every earlier prepare, whose published results are then
        // discarded.
        val generation = ++preparationGeneration
        prepareJob?.cancel()
        recoveryJob?.cancel()
        recoveryJob = null
        updateState {
            copy(
                selectedItem = playbackItem,
                // The previous item's source and its markers must not play on as this item's.
                playbackSource = null,
                loadingPlayback = true,
                resumePositionMs = 0,
                playbackStatusMessage = "正在选择最佳版本",
                error = null,
                preloadedItem = null
            )
        }
        prepareJob = scope.launch {
            try {
                val current = stateProvider()
                // Reuses a history entry for the same work. For an episode, the episode and season
                // numbers must match too: a saved S02E04 entry is not used when S02E05 is played.
                val saved = current.recentItems.firstOrNull {
                    sameMediaWork(it.item, playbackItem) &&
                        !(playbackItem.type.equals("Episode", true) &&
                            (it.item.indexNumber != playbackItem.indexNumber ||
                                it.item.parentIndexNumber != playbackItem.parentIndexNumber))
                }
                // Keeps the saved position and duration but swaps in the item being played.
                val seed = saved?.copy(item = playbackItem) ?: EmbyHistoryEntry(playbackItem)
                val resumeEntry = if (preferPureResume && playbackItem.directoryWorkID.isBlank()) {
                    api.preferredResumeEntry(session, seed, current)
                } else seed
                // The resolver may settle on a different item than requested, such as another
                // version, and may also return its seasons. Everything below uses playback.item.
                val playback = versionResolver.resolve(
                    session = session,
                    item = resumeEntry.item,
                    state = current,
                    capabilities = capabilitiesProvider(),
                    latency = activeRouteLatency()
                )
                val targetItem = playback.item
                val loadedSeasons = playback.seasons
                // Markers are skipped so playback can start sooner; primeNextPlayableEpisodes adds
                // them afterwards.
                val prepared = prepareSource(
                    session = session,
                    item = targetItem,
                    capabilities = capabilitiesProvider(),
                    routeLatencyMs = activeRouteLatency(),
                    preloadedSource = playback.source,
                    loadMarkers = false
                )
                val source = prepared.copy(
                    playbackRequestedAtElapsedMs = requestedAt,
                    sourcePreparationMs = SystemClock.elapsedRealtime() - requestedAt,
                    discPlaybackMode = discPlaybackMode
                )
                val preparedPositionMs = if (startAtZero) 0L else resumeEntry.positionMs
                // Publishes only if this is still the latest prepare and the same session is
                // signed in.
                if (generation == preparationGeneration && sessionProvider() == session) {
                    updateState {
                        copy(
                            selectedItem = targetItem,
                            playbackSource = source,
                            playbackSeasons = loadedSeasons,
                            contentPlaybackPreference = contentPreferenceStore.load(targetItem.id),
                            loadingPlayback = false,
                            resumePositionMs = preparedPositionMs,
                            playbackStatusMessage = null,
                            error = null
                        )
                    }
                    scope.launch {
                        primeNextPlayableEpisodes(
                            generation = generation,
                            session = session,
                            item = targetItem,
                            source = source
                        )
                    }
                    // With no seasons from the resolver, an episode's seasons are loaded in the
                    // background and the next episode is preloaded once they arrive. Otherwise the
                    // preload starts at once from the resolver's seasons.
                    if (loadedSeasons.isEmpty() && targetItem.type.equals("Episode", ignoreCase = true)) {
                        scope.launch {
                            runCatching {
                                api.resolvePlaybackSeasons(session, targetItem, current.copy(playbackSeasons = emptyList()))
                            }.onSuccess { resolved ->
                                if (generation != preparationGeneration ||
                                    stateProvider().playbackSource?.playSessionId != source.playSessionId) return@onSuccess
                                updateState { copy(playbackSeasons = resolved) }
                                preloadNextEpisode(session, resolved, targetItem.id)
                            }.onFailure { error ->
                                if (error is CancellationException) throw error
                            }
                        }
                    } else preloadNextEpisode(session, loadedSeasons, targetItem.id)
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // Failures from a superseded prepare or an older session are dropped silently.
                if (generation != preparationGeneration || sessionProvider() != session) return@launch
                updateState {
                    copy(
                        loadingPlayback = false,
                        playbackStatusMessage = null,
                        error = "Emby 播放准备失败：${error.message ?: "未知错误"}"
                    )
                }
            }
        }
    }

    /**
     * Playback starts without chapter markers; they are loaded afterwards and added to the source
     * while it is still the one playing, so intro skipping and the next-episode prompt can follow.
     * An empty list replaces the markers too, so an item without markers of its own has none.
     */
    private suspend fun primeNextPlayableEpisodes(
        generation: Long,
        session: EmbySession,
        item: EmbyMediaItem,
        source: EmbyPlaybackSource
    ) {
        val markers = playbackApi.loadPlaybackMarkers(session, item.id)
        // The play session check happens inside the update lambda, so it compares against the
        // state being replaced and not against an earlier read.
        if (generation != preparationGeneration) return
        updateState {
            val current = playbackSource
            if (current?.playSessionId != source.playSessionId) this
            else copy(playbackSource = current.copy(
                markers = markers,
                variants = current.variants.map { variant ->
                    if (variant.item?.id == item.id) variant.copy(markers = markers) else variant
                }
            ))
        }
    }

    /** Records which session owns the source and clears its per-start fields. */
    internal suspend fun bindPlaybackOwner(
        session: EmbySession,
        item: EmbyMediaItem,
        source: EmbyPlaybackSource
    ): EmbyPlaybackSource {
        // Every source passes through here before it is published. Without this, handleEvent and
        // recover would ignore the source.
        sourceOwners.remember(source.playSessionId, session)
        return source.copy(firstFrameMs = null, startupReported = false)
    }

    suspend fun prepareSourceForRoute(
        session: EmbySession,
        item: EmbyMediaItem,
        routeLatencyMs: Long,
        discPlaybackMode: EmbyDiscPlaybackMode
    ): EmbyPlaybackSource {
        // Prepares a source for the given latency without touching UI state; the caller publishes
        // the returned source.
        val requestedAt = SystemClock.elapsedRealtime()
        // Pending and finished preloads are dropped so the resolver's prepare lambda calls the API
        // with routeLatencyMs instead of reusing a preload.
        nextPreloadJob?.cancel()
        preloadedSources.clear()
        // The resolver treats the current item as an explicit version choice.
        val playback = versionResolver.resolve(
            session = session,
            item = item.copy(explicitVersionSelection = true),
            state = stateProvider(),
            capabilities = capabilitiesProvider(),
            latency = routeLatencyMs
        )
        // Markers are loaded here before returning, unlike prepare. The resolver's chosen item is
        // not used: the source is bound to the item passed in.
        val prepared = prepareSource(
            session = session,
            item = item,
            capabilities = capabilitiesProvider(),
            routeLatencyMs = routeLatencyMs,
            preloadedSource = playback.source
        )
        return prepared.copy(
            playbackRequestedAtElapsedMs = requestedAt,
            sourcePreparationMs = SystemClock.elapsedRealtime() - requestedAt,
            discPlaybackMode = discPlaybackMode
        )
    }

    private suspend fun prepareSource(
        session: EmbySession,
        item: EmbyMediaItem,
        recoveryStep: Int = 0,
        capabilities: EmbyDevicePlaybackCapabilities,
        routeLatencyMs: Long,
        preloadedSource: EmbyPlaybackSource? = null,
        loadMarkers: Boolean = true
    ): EmbyPlaybackSource {
        // A preloaded source is used as given; otherwise the API prepares one at the requested
        // recovery step.
        val source = bindPlaybackOwner(
            session,
            item,
            preloadedSource ?: playbackApi.prepare(
                session,
                item,
                recoveryStep,
                capabilities,
                routeLatencyMs,
                false
            )
        )
        // Blu-ray images play the title stream of the disc-index service.
        val indexed = if (source.discIndex == null && requiresDiscIndex(item, source)) {
            source.copy(discIndex = discIndexClient.lookup(session, item, source))
        } else source
        if (!loadMarkers) return indexed
        val markers = playbackApi.loadPlaybackMarkers(session, item.id)
        // Markers are copied into each variant of the same item, so switching to such a variant
        // keeps intro skipping and the next-episode prompt.
        return indexed.copy(
            markers = markers,
            variants = indexed.variants.map { variant ->
                if (variant.item?.id == item.id) variant.copy(markers = markers) else variant
            }
        )
    }

    internal fun preloadNextEpisode(
        session: EmbySession,
        seasons: List<EmbySeason>,
        itemId: String
    ) {
        // Reads preferences from the store rather than from state, so a change persisted through
        // updatePreferences applies here.
        val preferences = preferencesStore.load()
        if (!preferences.playbackCacheEnabled) return
        val next = nextLogicalEpisode(seasons, itemId) ?: return
        // Nothing is done if the cache is off, no next episode exists or that episode is already
        // preloaded. An existing preload job is cancelled only when a new one starts.
        if (preloadedSources.containsKey(next.id)) return
        nextPreloadJob?.cancel()
        // Passed to the preload job as its gate. It requires the same session, the same selected
        // item and the health gate's approval for the current play session; an empty id is passed
        // when no source is playing.
        val allowed = {
            sessionProvider() == session &&
                stateProvider().selectedItem?.id == itemId &&
                PlaybackHealthGate.allows(
                    stateProvider().playbackSource?.playSessionId ?: "",
                    SystemClock.elapsedRealtime()
                )
        }
        // A finished preload is stored under the next episode's id; the resolver's prepare lambda
        // consumes it on the next play.
        nextPreloadJob = preloadNextEpisodeJob(
            appContext,
            scope,
            playbackApi,
            session,
            next,
            preferences,
            capabilitiesProvider,
            ::activeRouteLatency,
            allowed,
            ::bindPlaybackOwner,
            { preloadedSources[next.id] = it }
        )
    }

    internal fun activeRouteLatency(): Long {
        val state = stateProvider()
        // Returns 0 when the active route has no health entry.
        val health: EmbyRouteHealth? = state.routeHealth[state.activeRouteId]
        return health?.latencyMs ?: 0L
    }

    internal fun showRecoveryExhausted(reason: String) {
        // The reason is appended after a full-width colon only when it is not blank.
        val suffix = reason.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
        updateState {
            copy(
                loadingPlayback = false,
                playbackStatusMessage = null,
                error = "设备硬解或原画连接失败，请确认设备支持该编码后返回重试$suffix"
            )
        }
    }

    private fun recordLocalProgress(
        event: EmbyPlaybackEvent,
        owner: EmbySession,
        playedAt: Long
    ) {
        // A negative position is not recorded at all.
        if (event.positionMs < 0) return
        val current = stateProvider()
        // Runtime comes from the event, else from the item's history entry, else 0. With runtime 0
        // an item never counts as finished.
        val runtime = event.durationMs.takeIf { it > 0 } ?: current.recentItems
            .firstOrNull { it.item.id == event.item.id }?.durationMs ?: 0L
        // Within 45 s of the end counts as finished and stores position 0. For example, with
        // runtime 2_700_000, a position of 2_660_000 is past 2_655_000, so the resume position
        // becomes 0.
        val finished = runtime > 0 && event.positionMs >= runtime - 45_000
        val resumePositionMs = if (finished) 0 else event.positionMs
        val localEntry = EmbyHistoryEntry(
            item = playbackEpisode(event.item),
            positionMs = resumePositionMs,
            durationMs = runtime,
            lastPlayedAt = playedAt
        )
        // && binds tighter than ||, so the 10 s limit applies only to TIME_UPDATE; PAUSE and STOP
        // always checkpoint.
        if (event.name == EmbyPlaybackEventName.PAUSE ||
            event.name == EmbyPlaybackEventName.STOP ||
            event.name == EmbyPlaybackEventName.TIME_UPDATE &&
            playedAt - lastResumeCheckpointAt >= 10_000) {
            lastResumeCheckpointAt = playedAt
            onResumeCheckpoint(owner, localEntry)
        }
        // The newest entry goes first, any older entry for the same id is removed, and the list is
        // capped at 30 before entries of the same work are aggregated.
        val history = (listOf(localEntry) + current.recentItems.filterNot {
            it.item.id == event.item.id
        }).take(30).let { aggregateResumeEntries(
            it,
            identity = resumeIdentityResolver(libraryTaggedItems(current))
        ) }
        updateState {
            copy(
                recentItems = history,
                selectedItem = selectedItem?.let { item ->
                    if (item.id == event.item.id) {
                        item.copy(
                            positionMs = resumePositionMs,
                            durationMs = runtime
                        )
                    } else item
                },
                resumePositionMs = event.positionMs
            )
        }
        val persistedAt = System.currentTimeMillis()
        // History is written at most every 5 s, except that STOP always writes. The list is copied
        // before the IO launch, and the mutex keeps overlapping writes from running at the same
        // time.
        if (event.name == EmbyPlaybackEventName.STOP || persistedAt - lastHistoryWriteAt >= 5_000) {
            val snapshot = history.toList()
            scope.launch(Dispatchers.IO) {
                historyWriteMutex.withLock { historyStore.persist(snapshot) }
            }
            lastHistoryWriteAt = persistedAt
        }
    }
}
