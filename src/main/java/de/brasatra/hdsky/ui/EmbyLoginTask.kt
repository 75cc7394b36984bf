/*
 * Signs in to Emby with the server URL, username and password taken from the given state snapshot.
 * Only after that succeeds does it stop the old session's jobs, adopt and persist the new session,
 * and reset the UI state. It then refills the state from cached media and libraries and finally
 * starts a cloud backup.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.heroOwner
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.flow.update

/**
 * 使用输入的凭据登录，重置与旧会话相关的任务，并加载缓存媒体与媒体库。
 */
internal class EmbyLoginTask(
    private val current: EmbyUiState,
    private val viewModel: EmbyViewModel,
) {
    suspend operator fun invoke() {
        // Kept in a local so the closing backup receives the password used to sign in, even though
        // the state update below blanks passwordInput.
        val passwordSnapshot = current.passwordInput
        val session = viewModel.api.authenticate(
            serverUrl = current.serverUrlInput,
            username = current.usernameInput,
            password = passwordSnapshot,
        )
        // These jobs are cancelled only after authenticate has returned, so a login that throws
        // leaves the previous session's work running.
        viewModel.watchRefresh.cancel()
        viewModel.searches.cancel()
        viewModel.detailsController.clear()
        viewModel.hybrid.cancel()
        viewModel.session = session
        viewModel.persistSession(session)
        viewModel.sessionStore.clearRestoreSuppression()
        // The server URL is upserted under the label 主线路; activeRouteId becomes the id of the
        // route whose url matches session.serverUrl, or "" if none matches.
        val routesAfterLogin = viewModel.routeStore.upsert(current.routes, "主线路", session.serverUrl)
        viewModel._state.update {
            // The lists and selections are emptied so the previous account's content does not
            // appear before the loads below repopulate them.
            it.copy(
                artworkOwner = heroOwner(session.serverUrl, session.userId),
                loggedIn = true,
                userName = session.userName,
                passwordInput = "",
                routes = routesAfterLogin,
                activeRouteId = routesAfterLogin.firstOrNull { route -> route.url == session.serverUrl }?.id.orEmpty(),
                libraries = emptyList(),
                recentItems = emptyList(),
                items = emptyList(),
                detailSeasons = emptyList(),
                favoriteItems = emptyList(),
                selectedLibraryId = "",
                selectedItem = null,
                detailItem = null,
            )
        }
        // Cached media is applied before libraries load, and loading is cleared only once both
        // calls have returned.
        viewModel.applyCachedMedia(session)
        viewModel.loadLibraries(session)
        viewModel._state.update { it.copy(loading = false, message = "Emby 登录成功") }
        viewModel.cloudSupport.backup(credential = passwordSnapshot)
    }
}
