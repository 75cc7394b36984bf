/*
 * Switches the active Emby session to another saved route's server URL, verifying the new address
 * in the background first. select finds the route in the UI state, checks its URL, and confirms
 * that a session exists. It then launches a coroutine that verifies the candidate session and
 * compares server keys. A generation counter and a session equality check drop results that a
 * later call has overtaken. On success it replaces and persists the session, updates the UI state,
 * backs up the routes and reloads the media.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.heroOwner
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.data.verifyHybridScope
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class EmbyRouteSelectionController(
    private val api: EmbyApi,
    private val routeStore: EmbyRouteStore,
    private val state: MutableStateFlow<EmbyUiState>,
    private val sessionProvider: () -> EmbySession?,
    private val setSession: (EmbySession) -> Unit,
    private val persistSession: (EmbySession) -> Unit,
    private val applyCachedMedia: suspend (EmbySession) -> Unit,
    private val scope: CoroutineScope,
    private val backupRoutes: () -> Unit,
    private val loadLibraries: (EmbySession) -> Unit,
    private val showError: (String) -> Unit,
    private val expectedServerKey: (EmbySession) -> String?,
) {
    /**
     * Each select that reaches verification increments this value; a coroutine whose captured
     * request no longer matches it discards its result.
     */
    private var generation = 0L

    fun select(routeId: String, onComplete: (Boolean) -> Unit = {}) {
        val route = state.value.routes.firstOrNull { it.id == routeId } ?: run {
            onComplete(false)
            return
        }
        if (!isAllowedEmbyServerUrl(route.url)) {
            showError("仅支持 alpha.example 和 beta.example 域名及其子域名")
            onComplete(false)
            return
        }
        val oldSession = sessionProvider() ?: run {
            showError("请先登录 Emby")
            onComplete(false)
            return
        }
        // The route already matches the current server, so this reports success without verifying
        // anything or changing state.
        if (oldSession.serverUrl == route.url) {
            onComplete(true)
            return
        }
        // copy changes only serverUrl and keeps every other field of the old session.
        val candidate = oldSession.copy(serverUrl = route.url)
        val request = ++generation
        scope.launch {
            try {
                val serverVerified = api.verifyHybridScope(candidate)
                val oldServerKey = expectedServerKey(oldSession)
                // A null stored key skips the check; otherwise a route that answers with a
                // different server key is rejected through require's exception.
                require(oldServerKey == null || oldServerKey == serverVerified.serverKey) {
                    "线路服务器不匹配"
                }
            } catch (error: CancellationException) {
                // Rethrowing lets cancellation propagate, and onComplete is not called on this
                // path.
                throw error
            } catch (error: Exception) {
                // The error appears only while this request is still current, so failures from
                // stale requests stay silent.
                if (request == generation && sessionProvider() == oldSession) showError("线路验证失败，请重试或选择其他线路")
                onComplete(false)
                return@launch
            }
            // A newer selection or a session change made this result stale
            if (request != generation || sessionProvider() != oldSession) {
                onComplete(false)
                return@launch
            }
            setSession(candidate)
            persistSession(candidate)
            state.update {
                it.copy(
                    activeRouteId = route.id,
                    artworkOwner = heroOwner(candidate.serverUrl, candidate.userId),
                    loading = true,
                    message = "已切换至${route.name}，正在刷新媒体库",
                )
            }
            backupRoutes()
            try {
                applyCachedMedia(candidate)
                loadLibraries(candidate)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The route switch already stands, so a failed refresh only shows an error and
                // still completes with true.
                showError("线路已切换，媒体库刷新失败，请重试")
            }
            onComplete(true)
        }
    }
}
