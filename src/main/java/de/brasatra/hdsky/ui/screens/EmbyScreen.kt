/*
 * Shows the Emby watch screen in two layers: an outer overload that binds an EmbyViewModel to an
 * inner stateless overload, which applies the app theme and passes everything on to
 * EmbyScreenContent. State flows down as an EmbyUiState, and user actions flow back up as
 * callbacks that end in view-model methods. The outer layer also tells the view model when the
 * screen is visible and which detail item is open, so those view-model calls follow the screen's
 * composition lifecycle.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyTheme

/**
 * Turns every view-model action into a method reference or a small lambda, so callers only pass
 * state, the view model and the optional cross-server hooks.
 */
@Composable
fun EmbyScreen(
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    unifiedLibraries: UnifiedWatchLibraries? = null,
    serverLabel: String = "HDSky",
    onManageServerRoutes: (() -> Unit)? = null,
    externalVersions: @Composable ((EmbyMediaItem, EmbyMediaItem) -> Unit)? = null,
    onPlayAcrossServers: ((EmbyMediaItem) -> Boolean)? = null
) {
    // Composed unconditionally before the effects and content, on every composition of this
    // overload.
    DirectoryInstallationDialog()
    // Keyed on the view-model instance, so visibility is true only while this screen is composed
    // with that instance. If the instance changes, onDispose sets false on the old one before the
    // effect sets true on the new one.
    DisposableEffect(viewModel) {
        viewModel.setWatchVisible(true)
        onDispose { viewModel.setWatchVisible(false) }
    }
    // Re-runs only when the detail item's id changes, and does nothing while it is null. For
    // example, ids "a", then null, then "a" call watchDetailOpened twice, but recomposing with "a"
    // unchanged does not call it again.
    LaunchedEffect(state.detailItem?.id) { state.detailItem?.id?.let(viewModel::watchDetailOpened) }
    // Delegates to the stateless overload. Backup and download are wrapped in lambdas while the
    // other actions are passed as method references. With onPlayAcrossServers absent, or returning
    // false, playback goes to viewModel.playItem.
    EmbyScreen(
        state = state,
        onServerUrlChange = viewModel::setServerUrl,
        onUsernameChange = viewModel::setUsername,
        onPasswordChange = viewModel::setPassword,
        onLogin = viewModel::login,
        onSelectLibrary = viewModel::selectLibrary,
        onOpenItem = viewModel::openItem,
        onResumeItem = viewModel::resumeItem,
        // Playback on another server takes precedence; otherwise play locally.
        onPlayDetailItem = { item -> if (onPlayAcrossServers?.invoke(item) != true) viewModel.playItem(item) },
        onToggleFavorite = viewModel::toggleFavorite,
        onTogglePlayed = viewModel::togglePlayed,
        onGoBack = viewModel::goBack,
        onRefresh = viewModel::refresh,
        onSearchQueryChange = viewModel::setSearchQuery,
        onSearch = viewModel::search,
        onClearSearch = viewModel::clearSearch,
        onSetSortMode = viewModel::setSortMode,
        onSetLibraryFilter = viewModel::setLibraryFilter,
        onSetLibraryVisibility = viewModel::setLibraryVisibility,
        onMoveLibraryUp = viewModel::moveLibraryUp,
        onMoveLibraryDown = viewModel::moveLibraryDown,
        onResetLibrarySettings = viewModel::resetLibrarySettings,
        onSelectSeason = viewModel::selectSeason,
        onEpisodePage = viewModel::selectEpisodePage,
        onCancelPending = viewModel::cancelPendingPersonal,
        onAddRoute = viewModel::addRoute,
        onSelectRoute = viewModel::selectRoute,
        onRemoveRoute = viewModel::removeRoute,
        onTestRoutes = viewModel::testRoutes,
        onBackupCloud = { viewModel.backupCloud() },
        onDownloadCloud = { viewModel.downloadCloud() },
        onRestartItem = viewModel::restartItem,
        onRemoveRecent = viewModel::removeRecent,
        onRecentDetails = viewModel::openRecentDetails,
        unifiedLibraries = unifiedLibraries,
        serverLabel = serverLabel,
        onManageServerRoutes = onManageServerRoutes,
        externalVersions = externalVersions
    )
}

/**
 * Stateless form that takes only state and callbacks. Several defaults reuse earlier parameters:
 * onPlayDetailItem and onRecentDetails fall back to onOpenItem, and onRestartItem falls back to
 * onResumeItem. onEpisodePage, onCancelPending and onRemoveRecent default to no-ops, so callers
 * that omit them get no reaction.
 */
@Composable
fun EmbyScreen(
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onPlayDetailItem: (EmbyMediaItem) -> Unit = onOpenItem,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClearSearch: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    onSetLibraryVisibility: (String, Boolean) -> Unit,
    onMoveLibraryUp: (String) -> Unit,
    onMoveLibraryDown: (String) -> Unit,
    onResetLibrarySettings: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onEpisodePage: (Int) -> Unit = {},
    onCancelPending: (EmbyMediaItem, Boolean) -> Unit = { _, _ -> },
    onAddRoute: (String, String) -> Unit,
    onSelectRoute: (String) -> Unit,
    onRemoveRoute: (String) -> Unit,
    onTestRoutes: () -> Unit,
    onBackupCloud: () -> Unit,
    onDownloadCloud: () -> Unit,
    onRestartItem: (EmbyMediaItem) -> Unit = onResumeItem,
    onRemoveRecent: (EmbyMediaItem) -> Unit = {},
    onRecentDetails: (EmbyMediaItem) -> Unit = onOpenItem,
    unifiedLibraries: UnifiedWatchLibraries? = null,
    serverLabel: String = "HDSky",
    onManageServerRoutes: (() -> Unit)? = null,
    externalVersions: @Composable ((EmbyMediaItem, EmbyMediaItem) -> Unit)? = null
) {
    // The theme wraps the whole subtree, so everything inside EmbyScreenContent reads HDSky
    // colours and typography.
    HDSkyTheme {
        // The Surface paints the HDSky background behind the content and sets the default content
        // colour for its children.
        Surface(color = HDSkyBackground) {
            // Forwards every parameter by name without change. The argument order here differs
            // from the signature, which is harmless because every argument is named, but a new
            // parameter must be added in both places.
            EmbyScreenContent(
                state = state,
                onBackupCloud = onBackupCloud,
                onDownloadCloud = onDownloadCloud,
                onAddRoute = onAddRoute,
                onSelectRoute = onSelectRoute,
                onRemoveRoute = onRemoveRoute,
                onTestRoutes = onTestRoutes,
                onGoBack = onGoBack,
                onServerUrlChange = onServerUrlChange,
                onUsernameChange = onUsernameChange,
                onPasswordChange = onPasswordChange,
                onLogin = onLogin,
                onPlayDetailItem = onPlayDetailItem,
                onToggleFavorite = onToggleFavorite,
                onTogglePlayed = onTogglePlayed,
                onRefresh = onRefresh,
                onSelectSeason = onSelectSeason,
                onEpisodePage = onEpisodePage,
                onCancelPending = onCancelPending,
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
                onRemoveRecent = onRemoveRecent,
                onRecentDetails = onRecentDetails,
                unifiedLibraries = unifiedLibraries,
                onManageServerRoutes = onManageServerRoutes
            )
        }
    }
}
