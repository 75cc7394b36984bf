/*
 * Switches Emby playback to another server route while keeping the current item and position.
 * switch checks the route and current state up front, marks the state as loading, then prepares a
 * source for the new route in a coroutine. Only if no newer switch, item, play session, server or
 * route change happened meanwhile does it report a stop for the old source, commit the new session
 * and publish the new source. onComplete receives true on success or when nothing needs to change,
 * false otherwise.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.heroOwner
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class EmbyPlaybackRouteSwitcher(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val playbackManager: EmbyPlaybackManager,
    private val sessionProvider: () -> EmbySession?,
    private val commitSession: (EmbySession) -> Unit,
    private val backupRoutes: () -> Unit
) {
    // Bumped on every switch request; results of older requests are discarded.
    private var generation = 0L

    /**
     * forceReload switches even when the route already matches the session's server, and adds one
     * to playbackReloadNonce.
     */
    fun switch(
        routeId: String,
        positionMs: Long,
        wasPlaying: Boolean,
        onComplete: (Boolean) -> Unit,
        forceReload: Boolean = false
    ) {
        val current = state.value
        val route = current.routes.firstOrNull { it.id == routeId } ?: run {
            onComplete(false)
            return
        }
        if (!isAllowedEmbyServerUrl(route.url)) {
            onComplete(false)
            return
        }
        val session = sessionProvider() ?: run {
            onComplete(false)
            return
        }
        val item = current.selectedItem ?: run {
            onComplete(false)
            return
        }
        val currentSource = current.playbackSource ?: run {
            onComplete(false)
            return
        }
        // The route already matches and no reload is forced, so this counts as success without
        // touching state or generation.
        if (session.serverUrl == route.url && !forceReload) {
            onComplete(true)
            return
        }
        val nextSession = session.copy(serverUrl = route.url)
        // Captured before launching, so the later checks can tell whether another switch request
        // started meanwhile.
        val switchGeneration = ++generation
        state.update {
            it.copy(
                loading = true,
                playbackStatusMessage = "正在切换线路：${route.name}",
                error = null
            )
        }
        scope.launch {
            try {
                // A route without health data passes a latency of 0.
                val routeLatencyMs = current.routeHealth[routeId]?.latencyMs ?: 0L
                val nextSource = playbackManager.prepareSourceForRoute(
                    nextSession,
                    item,
                    routeLatencyMs,
                    currentSource.discPlaybackMode
                )
                // When the current source has a media source id, the new route must provide that
                // same version; a blank id accepts any source.
                if (
                    currentSource.mediaSourceId.isNotBlank() &&
                    nextSource.mediaSourceId != currentSource.mediaSourceId
                ) {
                    throw IllegalStateException("目标线路无法提供当前播放版本")
                }
                val latest = state.value
                // Any of these means the prepared source is stale: a newer request, another item
                // or play session, a changed session server, or the route removed or given a
                // different URL.
                if (
                    switchGeneration != generation ||
                    latest.selectedItem?.id != item.id ||
                    latest.playbackSource?.playSessionId != currentSource.playSessionId ||
                    sessionProvider()?.serverUrl != session.serverUrl ||
                    latest.routes.none { it.id == routeId && it.url == route.url }
                ) {
                    // Only the newest request clears loading, so a stale result leaves a newer
                    // request's loading message in place.
                    if (switchGeneration == generation) {
                        state.update { it.copy(loading = false, playbackStatusMessage = null) }
                    }
                    onComplete(false)
                    return@launch
                }
                playbackManager.reportRouteSwitchStop(
                    item = item,
                    source = currentSource,
                    positionMs = positionMs
                )
                commitSession(nextSession)
                // Negative positions resume from 0. Playback starts paused if it was not playing.
                // The reload nonce only grows on forced reloads.
                state.update {
                    it.copy(
                        artworkOwner = heroOwner(nextSession.serverUrl, nextSession.userId),
                        serverUrlInput = route.url,
                        activeRouteId = route.id,
                        playbackSource = nextSource,
                        playbackUrl = nextSource.url,
                        resumePositionMs = positionMs.coerceAtLeast(0L),
                        playbackStartPaused = !wasPlaying,
                        playbackReloadNonce = it.playbackReloadNonce + if (forceReload) 1 else 0,
                        loading = false,
                        playbackStatusMessage = null,
                        error = null
                    )
                }
                backupRoutes()
                onComplete(true)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // reported as a failed switch.
                throw cancelled
            } catch (error: Throwable) {
                if (switchGeneration == generation) {
                    state.update {
                        it.copy(
                            loading = false,
                            playbackStatusMessage = null,
                            error = "线路切换失败：${error.message ?: "连接失败"}"
                        )
                    }
                }
                // A stale request still receives false here, although only the newest request
                // writes the error.
                onComplete(false)
            }
        }
    }
}
