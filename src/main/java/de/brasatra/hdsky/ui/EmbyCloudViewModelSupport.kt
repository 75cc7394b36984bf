/*
 * Connects the cloud backup controller and the session resolver to the view model's session,
 * stores and UI state, which all come in as callbacks. The controller is handed five lambdas and
 * function references: currentConfig builds the upload from the live session, localSessionIsValid
 * probes the server, clearLocal wipes the device, and restore rebuilds session and state from a
 * downloaded config. The controller reports failures, availability and finished backups through
 * three more lambdas, which write cloudBackupLoading, availability and messages into state. backup
 * and download set the loading flag before calling the controller. restore persists the session,
 * may upload again, and then loads libraries before it reports success.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyCloudConfig
import de.brasatra.hdsky.data.EmbyCloudController
import de.brasatra.hdsky.data.EmbyCloudSessionResolver
import de.brasatra.hdsky.data.EmbyHistoryStore
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.EmbySessionStore
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.heroOwner
import de.brasatra.hdsky.data.verifyHybridScope
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the cloud backup of the Emby login (EmbyCloudController) and the session restore
 * (EmbyCloudSessionResolver) to the view model's session and state.
 */
internal class EmbyCloudViewModelSupport(
    scope: CoroutineScope,
    portalApi: PortalApi,
    private val api: EmbyApi,
    private val sessionStore: EmbySessionStore,
    private val routeStore: EmbyRouteStore,
    private val historyStore: EmbyHistoryStore,
    private val sessionProvider: () -> EmbySession?,
    private val replaceSession: (EmbySession?) -> Unit,
    private val stateProvider: () -> EmbyUiState,
    private val updateState: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val initialState: () -> EmbyUiState,
    private val persistSession: (EmbySession) -> Unit,
    private val loadLibraries: suspend (EmbySession) -> Unit,
    private val showError: (String) -> Unit,
) {
    /**
     * The resolver turns a cloud config into a working session through api; restore treats a null
     * result as a config that can no longer log in.
     */
    private val resolver = EmbyCloudSessionResolver(api)
    private val controller = EmbyCloudController(
        scope,
        portalApi,
        sessionStore,
        ::currentConfig,
        ::localSessionIsValid,
        { clearLocal() },
        ::restore,
        { error ->
            updateState { it.copy(cloudBackupLoading = false) }
            // The failure handler clears cloudBackupLoading before showing the error, so a failed
            // sync, upload or download does not leave the spinner set.
            showError(error.message ?: "Emby 云端同步失败")
        },
        { hasConfig, updatedAtMs ->
            updateState {
                // Each status report overwrites both availability and the timestamp; it does not
                // touch cloudBackupLoading.
                it.copy(cloudBackupAvailable = hasConfig, cloudBackupUpdatedAtMs = updatedAtMs)
            }
        },
        { _ -> updateState { it.copy(cloudBackupLoading = false, message = "Emby 配置已备份到云端") } },
    )

    fun sync(uid: Long) = controller.sync(uid)

    fun suppressRestore() = controller.suppressRestore()

    /** An expired login is restored again from the cloud copy of the bound account. */
    fun recoverExpiredSession() = controller.sync(sessionStore.ownerUid(), force = true)

    /**
     * The default ownerUid of 0 and the empty credential are passed on unchanged. notify both
     * shows the loading flag and asks the controller for an immediate backup instead of a deferred
     * one.
     */
    fun backup(ownerUid: Long = 0L, notify: Boolean = false, credential: String = "") {
        if (notify) updateState { it.copy(cloudBackupLoading = true) }
        val scheduled = controller.backup(ownerUid, credential, immediate = notify)
        // controller.backup returns whether it scheduled anything; when it returns false the flag
        // is cleared here, so it does not stay set waiting for the done handler.
        if (notify && !scheduled) updateState { it.copy(cloudBackupLoading = false) }
    }

    /**
     * The flag is cleared later either by the failure handler or by restore, which builds its
     * state with cloudBackupLoading false.
     */
    fun download(ownerUid: Long = 0L) {
        updateState { it.copy(cloudBackupLoading = true) }
        controller.download(ownerUid)
    }

    /**
     * Returns null when there is no active session, so there is nothing to upload. Routes come
     * from the current UI state and username from the session store, not from the session itself.
     */
    private fun currentConfig(): EmbyCloudConfig? {
        val active = sessionProvider() ?: return null
        return EmbyCloudConfig(
            serverUrl = active.serverUrl,
            routes = stateProvider().routes,
            accessToken = active.accessToken,
            userId = active.userId,
            userName = active.userName,
            username = sessionStore.username(),
        )
    }

    /**
     * Validity means verifyHybridScope returned without throwing. Any other exception counts as
     * invalid, while cancellation is rethrown so the calling coroutine still stops.
     */
    private suspend fun localSessionIsValid(): Boolean {
        val active = sessionProvider() ?: return false
        return try {
            api.verifyHybridScope(active)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    /** Another HDSky account owns the stored login: it is removed from this device. */
    private fun clearLocal() {
        // The in-memory session is dropped first, then every store, and last the state is reset to
        // initialState so the UI shows no trace of the removed login.
        replaceSession(null)
        sessionStore.clearSession()
        routeStore.clear()
        historyStore.persist(emptyList())
        updateState { initialState() }
    }

    private suspend fun restore(config: EmbyCloudConfig, updatedAtMs: Long): Boolean {
        // On a null result the error is shown and false tells the controller that the restore
        // failed.
        val result = resolver.resolve(config) ?: run {
            showError("云端 Emby 登录已失效，请重新登录")
            return false
        }
        val restored = result.session
        replaceSession(restored)
        // upsert merges the cloud routes with a route labelled 主线路 for the restored server URL;
        // the list it returns becomes the state's routes.
        val routes = routeStore.upsert(config.routes, "主线路", restored.serverUrl)
        // State is rebuilt from initialState rather than copied, so nothing of the previous login
        // survives. activeRouteId is the first route whose url equals the server URL, or empty if
        // none matches. loading stays true while libraries load.
        updateState {
            initialState().copy(
                serverUrlInput = restored.serverUrl,
                usernameInput = config.username,
                loggedIn = true,
                userName = restored.userName,
                artworkOwner = heroOwner(restored.serverUrl, restored.userId),
                routes = routes,
                activeRouteId = routes.firstOrNull { it.url == restored.serverUrl }?.id.orEmpty(),
                cloudBackupAvailable = true,
                cloudBackupUpdatedAtMs = updatedAtMs,
                cloudBackupLoading = false,
                loading = true,
            )
        }
        // The session is saved before libraries load, so an exception from loadLibraries still
        // leaves the restored login stored on the device.
        persistSession(restored)
        // A token found by password login is uploaded again so the cloud copy stays current.
        if (result.usedPassword) backup(credential = config.password)
        loadLibraries(restored)
        updateState { it.copy(loading = false, message = "已从云端恢复 Emby 登录") }
        return true
    }
}
