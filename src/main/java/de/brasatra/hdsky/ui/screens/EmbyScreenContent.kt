package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.watchBackgroundBlocked

/**
 * Holds the UI state and every callback so invoke can choose exactly one screen to show; the
 * callbacks are handed on as they are, never wrapped.
 */
private class EmbyScreenContent(
    private val state: EmbyUiState,
    private val onServerUrlChange: (String) -> Unit,
    private val onUsernameChange: (String) -> Unit,
    private val onPasswordChange: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val onPlayDetailItem: (EmbyMediaItem) -> Unit,
    private val onToggleFavorite: (EmbyMediaItem) -> Unit,
    private val onTogglePlayed: (EmbyMediaItem) -> Unit,
    private val onGoBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelectSeason: (String) -> Unit,
    private val onEpisodePage: (Int) -> Unit,
    private val onCancelPending: (EmbyMediaItem, Boolean) -> Unit,
    private val detailRoutes: MutableState<Boolean>,
    private val onRestartItem: (EmbyMediaItem) -> Unit,
    private val serverLabel: String,
    private val externalVersions: @Composable ((EmbyMediaItem, EmbyMediaItem) -> Unit),
    private val onSelectLibrary: (EmbyLibrary) -> Unit,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSearch: () -> Unit,
    private val onClearSearch: () -> Unit,
    private val onSetSortMode: (EmbySortMode) -> Unit,
    private val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    private val onSetLibraryVisibility: (String, Boolean) -> Unit,
    private val onMoveLibraryUp: (String) -> Unit,
    private val onMoveLibraryDown: (String) -> Unit,
    private val onResetLibrarySettings: () -> Unit,
    private val onAddRoute: (String, String) -> Unit,
    private val onSelectRoute: (String) -> Unit,
    private val onRemoveRoute: (String) -> Unit,
    private val onTestRoutes: () -> Unit,
    private val onBackupCloud: () -> Unit,
    private val onDownloadCloud: () -> Unit,
    private val onRemoveRecent: (EmbyMediaItem) -> Unit,
    private val onRecentDetails: (EmbyMediaItem) -> Unit,
    private val unifiedLibraries: UnifiedWatchLibraries?,
    private val onManageServerRoutes: () -> Unit,
) {
    // Exactly one branch renders per call. The home screen is the fallback, and it receives
    // onRestartItem as onRestartPending, the same handler the detail screen gets.
    @Composable
    fun invoke() {
        // The blocked check runs before the login check, so a blocked state shows an empty
        // full-size box even when the user is logged out.
        if (watchBackgroundBlocked(state)) {
            Box(Modifier.fillMaxSize())
        } else when {
            // Login takes priority over details: a leftover detailItem is never shown while
            // state.loggedIn is false.
            !state.loggedIn -> EmbyLoginScreen(
                title = "连接 Emby",
                subtitle = "登录后浏览媒体库并播放",
                state = state,
                onServerUrlChange = onServerUrlChange,
                onUsernameChange = onUsernameChange,
                onPasswordChange = onPasswordChange,
                onLogin = onLogin,
            )
            // Shown only when logged in and detailItem is non-null. Opening an item here calls
            // onPlayDetailItem rather than onOpenItem, and clearing the detail calls onGoBack.
            // Opening routes only sets detailRoutes to true, and EmbyScreenCloseRoutesDetail
            // resets it.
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
                onClearDetail = onGoBack,
                onOpenRoutes = { detailRoutes.value = true },
                serverLabel = serverLabel,
                externalVersions = externalVersions,
            )
            else -> EmbyHomeScreen(
                state = state,
                onSelectLibrary = onSelectLibrary,
                onOpenItem = onOpenItem,
                onResumeItem = onResumeItem,
                onGoBack = onGoBack,
                onRefresh = onRefresh,
                onLibrarySearchChange = onSearchQueryChange,
                onRunLibrarySearch = onSearch,
                onClearLibrarySearch = onClearSearch,
                onSortModeChange = onSetSortMode,
                onFilterModeChange = onSetLibraryFilter,
                onLibraryVisibilityChange = onSetLibraryVisibility,
                onLibraryMoveUp = onMoveLibraryUp,
                onLibraryMoveDown = onMoveLibraryDown,
                onResetLibrarySettings = onResetLibrarySettings,
                onAddRoute = onAddRoute,
                onSelectRoute = onSelectRoute,
                onRemoveRoute = onRemoveRoute,
                onTestRoutes = onTestRoutes,
                onBackupCloud = onBackupCloud,
                onDownloadCloud = onDownloadCloud,
                onRestartPending = onRestartItem,
                onRemoveRecent = onRemoveRecent,
                onOpenRecentDetails = onRecentDetails,
                unifiedLibraries = unifiedLibraries,
                serverLabel = serverLabel,
                onManageServerRoutes = onManageServerRoutes,
            )
        }
    }
}
