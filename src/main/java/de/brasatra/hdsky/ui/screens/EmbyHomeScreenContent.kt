/*
 * Lays out the Emby home screen inside a constrained box: an optional hero background, a lazy
 * column filled by EmbyHomeLazyContent, a floating toolbar, a search button and several dialogs.
 * Each dialog is composed only while its MutableState flag is true, and closes itself by setting
 * that flag back to false, often right after calling the matching callback. The routes dialog can
 * raise the cloud dialog's flag, so the two flags are linked. When unifiedLibraries is non-null,
 * its feed, settings and move actions take the place of the single-server state and callbacks for
 * search and library settings.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.EmbyHero
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.liquidGlass

@Composable
internal fun BoxWithConstraintsScope.EmbyHomeScreenContent(
    posterWidth: Dp,
    wallItems: List<EmbyMediaItem>,
    heroHome: Boolean,
    heroes: List<EmbyHero>,
    pager: PagerState,
    blend: () -> Float,
    listState: LazyListState,
    offset: State<Float>,
    state: EmbyUiState,
    searchDialogVisible: MutableState<Boolean>,
    unifiedLibraries: UnifiedWatchLibraries?,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onSetLibraryVisibility: (String, Boolean) -> Unit,
    onMoveLibraryUp: (String) -> Unit,
    onMoveLibraryDown: (String) -> Unit,
    onResetLibrarySettings: () -> Unit,
    librarySettingsVisible: MutableState<Boolean>,
    onAddRoute: (String, String) -> Unit,
    onSelectRoute: (String) -> Unit,
    onRemoveRoute: (String) -> Unit,
    onTestRoutes: () -> Unit,
    routesDialogVisible: MutableState<Boolean>,
    cloudDialogVisible: MutableState<Boolean>,
    onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    filterDialogVisible: MutableState<Boolean>,
    onBackupCloud: () -> Unit,
    onDownloadCloud: () -> Unit,
    libraryPage: Boolean,
    recentItems: List<EmbyHistoryEntry>,
    onOpenItem: (EmbyMediaItem) -> Unit,
    tone: Color,
    atTop: State<Boolean>,
    toolbar: @Composable () -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onRecentDetails: (EmbyMediaItem) -> Unit,
    onRestartItem: (EmbyMediaItem) -> Unit,
    onRemoveRecent: (EmbyMediaItem) -> Unit,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    serverLabel: String,
    recentAddedItems: State<List<EmbyMediaItem>>,
    onClearSearch: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    toolbarVisible: State<Boolean>,
) {
    // Number of poster columns that fit the available width, kept between 2 and 6
    val columns = (maxWidth / (posterWidth + 8.dp)).toInt().coerceIn(2, 6)
    // Splits the wall into rows of `columns` items, and the last row may be shorter: 7 items with
    // 3 columns give rows of 3, 3 and 1. Keying remember on both the list and the column count
    // rebuilds rows only when either changes. An empty list gives no rows.
    val rows = remember(wallItems, columns) { wallItems.chunked(columns) }

    if (heroHome) {
        // Composed before the LazyColumn, so in the box's stacking order the background sits
        // behind the scrolling list.
        EmbyHeroBackground(heroes, pager, blend)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The result of EmbyHomeLazyContent is invoked with this LazyListScope, which adds its
        // items to this column. Both wallRows and the unchunked wallItems are passed, along with
        // the column count used to build the rows.
        EmbyHomeLazyContent(
            heroHome = heroHome,
            state = state,
            libraryPage = libraryPage,
            unifiedLibraries = unifiedLibraries,
            recentItems = recentItems,
            wallRows = rows,
            heroes = heroes,
            pager = pager,
            blend = blend,
            onOpenItem = onOpenItem,
            tone = tone,
            atTop = atTop,
            searchDialogVisible = searchDialogVisible,
            filterDialogVisible = filterDialogVisible,
            routesDialogVisible = routesDialogVisible,
            toolbar = toolbar,
            onResumeItem = onResumeItem,
            onRecentDetails = onRecentDetails,
            onRestartItem = onRestartItem,
            onRemoveRecent = onRemoveRecent,
            librarySettingsVisible = librarySettingsVisible,
            onSelectLibrary = onSelectLibrary,
            serverLabel = serverLabel,
            recentAddedItems = recentAddedItems,
            onClearSearch = onClearSearch,
            onSetSortMode = onSetSortMode,
            wallItems = wallItems,
            onSetLibraryFilter = onSetLibraryFilter,
            onSearch = onSearch,
            columns = columns,
        )(this)
    }

    // Floating toolbar over the hero, shifted by the scroll-driven offset
    if (heroHome && toolbarVisible.value) {
        // Placed after the list so it is drawn above it. Applying the offset in graphicsLayer
        // moves the toolbar at draw time, reading offset.value there rather than during
        // composition.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .graphicsLayer { translationY = offset.value },
        ) {
            toolbar()
        }
    }

    if (!state.searchMode) {
        // Hidden while search mode is active. Tapping it only raises the search dialog flag, which
        // the block below reacts to.
        IconButton(
            onClick = { searchDialogVisible.value = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(16.dp)
                .size(48.dp)
                .liquidGlass(isSystemInDarkTheme(), 24.dp),
        ) {
            Icon(Icons.Rounded.Search, contentDescription = null)
        }
    }

    if (searchDialogVisible.value) {
        // The multi-server search is used only when unified libraries supply a feed and the
        // library page is not shown. In every other case, including a null unifiedLibraries, the
        // single-server SearchDialog is bound to state.searchQuery and state.searchHistory.
        val feed = unifiedLibraries?.feed?.takeUnless { libraryPage }
        if (feed != null) {
            MultiEmbySearch(feed, { searchDialogVisible.value = false })
        } else {
            SearchDialog(
                state.searchQuery,
                state.searchHistory,
                onSearchQueryChange,
                {
                    // Runs the search before hiding the dialog. Dismissing instead only clears the
                    // flag and does not search.
                    onSearch()
                    searchDialogVisible.value = false
                },
                { searchDialogVisible.value = false },
                true,
            )
        }
    }

    if (librarySettingsVisible.value) {
        // Each argument prefers the unified value and falls back to the single-server one. With
        // unified libraries, moving up maps to move(id, -1) and moving down maps to move(id, 1).
        EmbyLibrarySettingsDialog(
            unifiedLibraries?.settings ?: state.librarySettings,
            unifiedLibraries?.visibility ?: onSetLibraryVisibility,
            if (unifiedLibraries != null) { id -> unifiedLibraries.move(id, -1) } else onMoveLibraryUp,
            if (unifiedLibraries != null) { id -> unifiedLibraries.move(id, 1) } else onMoveLibraryDown,
            unifiedLibraries?.reset ?: onResetLibrarySettings,
            { librarySettingsVisible.value = false },
        )
    }

    if (routesDialogVisible.value) {
        // The last callback raises the cloud dialog flag without clearing routesDialogVisible.
        // Both dialogs can then be composed at once, with the cloud dialog composed later.
        EmbyRoutesDialog(
            state.routes,
            state.activeRouteId,
            state.routeHealth,
            onAddRoute,
            onSelectRoute,
            onRemoveRoute,
            onTestRoutes,
            { routesDialogVisible.value = false },
            { cloudDialogVisible.value = true },
        )
    }

    if (filterDialogVisible.value) {
        EmbyLibraryFilterDialog(
            state.libraryFilter,
            { filter ->
                onSetLibraryFilter(filter)
                // Applies the chosen filter, then closes. The dismiss callback closes without
                // changing the filter.
                filterDialogVisible.value = false
            },
            { filterDialogVisible.value = false },
        )
    }

    if (cloudDialogVisible.value) {
        // The dialog receives the last backup time in milliseconds and a loading flag. Backup and
        // download each run their callback and then close at once, without waiting for the
        // operation to finish.
        EmbyCloudBackupDialog(
            state.cloudBackupUpdatedAtMs,
            state.cloudBackupLoading,
            {
                onBackupCloud()
                cloudDialogVisible.value = false
            },
            {
                onDownloadCloud()
                cloudDialogVisible.value = false
            },
            { cloudDialogVisible.value = false },
        )
    }
}
