/*
 * Top-level Emby screen that picks one panel from the UI state and layers overlays and two dialogs
 * over it. EmbyScreenContent keeps two local flags, one for the routes dialog and one for the
 * cloud backup dialog. The routes dialog can raise the cloud flag, and the details panel can raise
 * the routes flag through a lambda passed down. EmbyScreenPanels chooses among login, details and
 * home panels from the state alone. That panel sits inside a saveable state holder keyed by the
 * current location. A metadata notice, an installation indicator and a back button are stacked on
 * top of it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.frostedGlass
import de.brasatra.hdsky.ui.watchBackgroundBlocked

/**
 * Picks a single panel, and its order of checks sets the priority: the background-blocked check
 * first, then login, then the detail item, then home. For example, a state that is logged in with
 * a detailItem shows the details screen, while the same state with loggedIn false shows the login
 * screen. The details screen gets onPlayDetailItem as its onOpenItem and can only reach routes
 * through showRouteDialog. The home screen gets the route and cloud callbacks directly.
 */
@Composable
private fun EmbyScreenPanels(
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onPlayDetailItem: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onEpisodePage: (Int) -> Unit,
    onCancelPending: (EmbyMediaItem, Boolean) -> Unit,
    showRouteDialog: () -> Unit,
    onRestartItem: (EmbyMediaItem) -> Unit,
    serverLabel: String,
    externalVersions: (@Composable (EmbyMediaItem, EmbyMediaItem) -> Unit)?,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClearSearch: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    onSetLibraryVisibility: (String, Boolean) -> Unit,
    onMoveLibraryUp: (String) -> Unit,
    onMoveLibraryDown: (String) -> Unit,
    onResetLibrarySettings: () -> Unit,
    onAddRoute: (String, String) -> Unit,
    onSelectRoute: (String) -> Unit,
    onRemoveRoute: (String) -> Unit,
    onTestRoutes: () -> Unit,
    onBackupCloud: () -> Unit,
    onDownloadCloud: () -> Unit,
    onRemoveRecent: (EmbyMediaItem) -> Unit,
    onRecentDetails: (EmbyMediaItem) -> Unit,
    unifiedLibraries: UnifiedWatchLibraries?,
    onManageServerRoutes: (() -> Unit)?,
) {
    run {
        // This check comes before the login test, so when watchBackgroundBlocked returns true an
        // empty full-size Box replaces every panel, even the login screen.
        if (watchBackgroundBlocked(state)) {
            Box(Modifier.fillMaxSize())
        } else when {
            // Login wins over any detail item or search mode still held in the state, so nothing
            // else renders until loggedIn is true.
            !state.loggedIn -> EmbyLoginScreen(
                title = "连接 Emby",
                subtitle = "登录后浏览媒体库并播放",
                state = state,
                onServerUrlChange = onServerUrlChange,
                onUsernameChange = onUsernameChange,
                onPasswordChange = onPasswordChange,
                onLogin = onLogin,
            )
            // The details screen is given no route callbacks of its own. Its onOpenRoutes only
            // sets the routesDialog flag owned by EmbyScreenContent, so route editing from details
            // goes through that dialog.
            state.detailItem != null -> EmbyDetailsScreen(
                state = state,
                onOpenItem = onPlayDetailItem,
                onToggleFavorite = onToggleFavorite,
                onTogglePlayed = onTogglePlayed,
                onSelectSeason = onSelectSeason,
                onEpisodePage = onEpisodePage,
                onCancelPending = onCancelPending,
                onRestartItem = onRestartItem,
                onRefresh = onRefresh,
                onGoBack = onGoBack,
                onOpenRoutes = showRouteDialog,
                serverLabel = serverLabel,
                additionalSources = externalVersions,
            )
            else -> EmbyHomeScreen(
                state = state,
                onSelectLibrary = onSelectLibrary,
                onOpenItem = onOpenItem,
                onResumeItem = onResumeItem,
                onGoBack = onGoBack,
                onRefresh = onRefresh,
                onSearchQueryChange = onSearchQueryChange,
                onSearch = onSearch,
                onClearSearch = onClearSearch,
                onSetSortMode = onSetSortMode,
                onSetLibraryFilter = onSetLibraryFilter,
                onSetLibraryVisibility = onSetLibraryVisibility,
                onMoveLibraryUp = onMoveLibraryUp,
                onMoveLibraryDown = onMoveLibraryDown,
                onResetLibrarySettings = onResetLibrarySettings,
                onAddRoute = onAddRoute,
                onSelectRoute = onSelectRoute,
                onRemoveRoute = onRemoveRoute,
                onTestRoutes = onTestRoutes,
                onBackupCloud = onBackupCloud,
                onDownloadCloud = onDownloadCloud,
                onRestartItem = onRestartItem,
                onRemoveRecent = onRemoveRecent,
                onRecentDetails = onRecentDetails,
                unifiedLibraries = unifiedLibraries,
                serverLabel = serverLabel,
                onManageServerRoutes = onManageServerRoutes,
            )
        }
    }
}

/**
 * Every callback is forwarded unchanged to EmbyScreenPanels or the dialogs. The only values
 * created here are the two dialog flags and the lambdas that flip them. The panels cannot show
 * either dialog themselves; they can only ask for the routes dialog through showRouteDialog.
 */
@Composable
internal fun EmbyScreenContent(
    state: EmbyUiState,
    onBackupCloud: () -> Unit,
    onDownloadCloud: () -> Unit,
    onAddRoute: (String, String) -> Unit,
    onSelectRoute: (String) -> Unit,
    onRemoveRoute: (String) -> Unit,
    onTestRoutes: () -> Unit,
    onGoBack: () -> Unit,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onPlayDetailItem: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onRefresh: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onEpisodePage: (Int) -> Unit,
    onCancelPending: (EmbyMediaItem, Boolean) -> Unit,
    onRestartItem: (EmbyMediaItem) -> Unit,
    serverLabel: String,
    externalVersions: (@Composable (EmbyMediaItem, EmbyMediaItem) -> Unit)?,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClearSearch: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    onSetLibraryVisibility: (String, Boolean) -> Unit,
    onMoveLibraryUp: (String) -> Unit,
    onMoveLibraryDown: (String) -> Unit,
    onResetLibrarySettings: () -> Unit,
    onRemoveRecent: (EmbyMediaItem) -> Unit,
    onRecentDetails: (EmbyMediaItem) -> Unit,
    unifiedLibraries: UnifiedWatchLibraries?,
    onManageServerRoutes: (() -> Unit)?,
) {
    // Held with remember rather than rememberSaveable. Both dialog flags therefore reset to false
    // on a configuration change or when this composable leaves composition.
    var routesDialog by remember { mutableStateOf(false) }
    var cloudSyncDialog by remember { mutableStateOf(false) }
    // Each dialog action clears cloudSyncDialog before running its callback, so the dialog closes
    // even if the callback fails or starts slow work. Opening it from the routes dialog does not
    // clear routesDialog, so both flags can be true at once.
    if (cloudSyncDialog) {
        EmbyCloudBackupDialog(
            updatedAtMs = state.cloudBackupUpdatedAtMs,
            loading = state.cloudBackupLoading,
            onOverwrite = {
                cloudSyncDialog = false
                onBackupCloud()
            },
            onDownload = {
                cloudSyncDialog = false
                onDownloadCloud()
            },
            onDismiss = { cloudSyncDialog = false },
        )
    }
    // The routes list, the active id and the health all come from state on each recomposition.
    // Add, select, remove and test go straight to the caller. Only dismiss and the cloud button
    // change the local flags.
    if (routesDialog) {
        EmbyRoutesDialog(
            routes = state.routes,
            activeRouteId = state.activeRouteId,
            health = state.routeHealth,
            onAdd = onAddRoute,
            onSelect = onSelectRoute,
            onRemove = onRemoveRoute,
            onTest = onTestRoutes,
            onDismiss = { routesDialog = false },
            onOpenCloud = { cloudSyncDialog = true },
        )
    }
    // Remembered here, above the location key, so the saved state of each key survives while the
    // user moves between keys.
    val navigationHolder = rememberSaveableStateHolder()
    // Computed independently of loggedIn. A state that is not logged in but still has a
    // detailItem, breadcrumbs or searchMode shows this button over the login screen.
    val showBackButton =
        state.detailItem != null || state.breadcrumbs.isNotEmpty() || state.searchMode
    // Children are stacked in order, so the notice, the indicator and the back button drawn later
    // sit above the panel and can use this Box's align.
    Box(Modifier.fillMaxSize()) {
        // The inner Box keeps the panel in its own layer, so the overlays below align against the
        // outer Box.
        Box(Modifier.fillMaxSize()) {
            // Separate saved UI state per detail item, search view and library location
            val locationKey = state.detailItem?.let { "detail:${it.id}" } ?: when {
                state.searchMode -> "search"
                else -> "library:${state.breadcrumbs.lastOrNull()?.id.orEmpty()}"
            }
            // When locationKey changes, the saveable state under the old key, such as scroll
            // position, is kept in navigationHolder and restored when that key comes back.
            navigationHolder.SaveableStateProvider(locationKey) {
                // The only argument built here is showRouteDialog, which sets the local
                // routesDialog flag. All other arguments pass through unchanged.
                EmbyScreenPanels(
                    state = state,
                    onServerUrlChange = onServerUrlChange,
                    onUsernameChange = onUsernameChange,
                    onPasswordChange = onPasswordChange,
                    onLogin = onLogin,
                    onPlayDetailItem = onPlayDetailItem,
                    onToggleFavorite = onToggleFavorite,
                    onTogglePlayed = onTogglePlayed,
                    onGoBack = onGoBack,
                    onRefresh = onRefresh,
                    onSelectSeason = onSelectSeason,
                    onEpisodePage = onEpisodePage,
                    onCancelPending = onCancelPending,
                    showRouteDialog = { routesDialog = true },
                    onRestartItem = onRestartItem,
                    serverLabel = serverLabel,
                    externalVersions = externalVersions,
                    onSelectLibrary = onSelectLibrary,
                    onOpenItem = onOpenItem,
                    onResumeItem = onResumeItem,
                    onSearchQueryChange = onSearchQueryChange,
                    onSearch = onSearch,
                    onClearSearch = onClearSearch,
                    onSetSortMode = onSetSortMode,
                    onSetLibraryFilter = onSetLibraryFilter,
                    onSetLibraryVisibility = onSetLibraryVisibility,
                    onMoveLibraryUp = onMoveLibraryUp,
                    onMoveLibraryDown = onMoveLibraryDown,
                    onResetLibrarySettings = onResetLibrarySettings,
                    onAddRoute = onAddRoute,
                    onSelectRoute = onSelectRoute,
                    onRemoveRoute = onRemoveRoute,
                    onTestRoutes = onTestRoutes,
                    onBackupCloud = onBackupCloud,
                    onDownloadCloud = onDownloadCloud,
                    onRemoveRecent = onRemoveRecent,
                    onRecentDetails = onRecentDetails,
                    unifiedLibraries = unifiedLibraries,
                    onManageServerRoutes = onManageServerRoutes,
                )
            }
        }
        // Shown whenever the user is logged in, even when the background is blocked. The indicator
        // below also requires that watchBackgroundBlocked is false.
        if (state.loggedIn) {
            EmbyMetadataNotice(
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        if (state.loggedIn && !watchBackgroundBlocked(state)) {
            // Placed bottom-left with 16dp insets so it does not overlap the bottom-centre notice.
            DirectoryInstallationIndicator(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 16.dp),
            )
        }
        // For example, at a library root with empty breadcrumbs, no detail and no search, no back
        // button is drawn and onGoBack cannot be reached from here.
        if (showBackButton) {
            // The clickable area is 82 by 48dp, larger than the 32dp-high pill drawn inside it.
            // Taps near the pill still call onGoBack, the same callback the panels receive.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 10.dp, top = 2.dp)
                    .size(82.dp, 48.dp)
                    .clickable(role = Role.Button, onClick = onGoBack),
                contentAlignment = Alignment.Center,
            ) {
                // The frosted background is applied after the height and before the horizontal
                // padding, so the glass covers the padding around the icon and label.
                Row(
                    modifier = Modifier
                        .height(32.dp)
                        .frostedGlass()
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no contentDescription because the text label next to it names
                    // the action.
                    Icon(Icons.Default.ArrowBack, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("返回", fontSize = 12.sp)
                }
            }
        }
    }
}
