/*
 * Builds the Emby home screen from an EmbyUiState snapshot: the screen function derives
 * scroll-driven state from one lazy list and passes it, with callbacks, to EmbyHomeScreenContent.
 * That scroll state drives whether the hero pager is still, whether the toolbar shows, and how far
 * the hero blends away. Dialog visibility lives in MutableState flags created here. The toolbar's
 * overflow menu writes those flags, and the same state objects are handed to the content, so both
 * sides share one source of truth. SortBar and HomeSectionTitle are small standalone pieces with
 * no link to the screen's state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.embyBrowseGridItems
import de.brasatra.hdsky.ui.liquidGlass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Three parameters default to other callbacks: restart falls back to onResumeItem, details falls
 * back to onOpenItem, and removing a recent item does nothing unless a handler is supplied.
 */
@Composable
fun EmbyHomeScreen(
    state: EmbyUiState,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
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
    onManageServerRoutes: (() -> Unit)? = null
) {
    // The flags are kept as MutableState objects, not only as delegated vars, because the objects
    // are passed down and the content can read and clear the same flag the toolbar sets. Nothing
    // in this function sets cloudDialog; it is only handed to the content.
    val searchDialog = remember { mutableStateOf(false) }
    val routesDialog = remember { mutableStateOf(false) }
    val filterDialog = remember { mutableStateOf(false) }
    val librarySettings = remember { mutableStateOf(false) }
    val cloudDialog = remember { mutableStateOf(false) }
    var searchDialogVisible by searchDialog
    var routesDialogVisible by routesDialog
    var filterDialogVisible by filterDialog
    var librarySettingsVisible by librarySettings

    // A library page means breadcrumbs exist and no search is active. Search mode wins over
    // breadcrumbs.
    val inBrowse = !state.searchMode && state.breadcrumbs.isNotEmpty()
    val wallItems = embyBrowseGridItems(state)
    // Keeps the first entry for each item id, so [A(id1), B(id2), A'(id1)] becomes [A, B]. The
    // result is recomputed only when the recentItems list changes.
    val recentItems = remember(state.recentItems) { state.recentItems.distinctBy { it.item.id } }
    // Starts as an empty list, so the first frame shows no recently added items. The list is then
    // computed on Dispatchers.Default. It reruns only when librarySections or libraryFilter
    // change, not on other state changes.
    val recentAddedItems = produceState(initialValue = emptyList<EmbyMediaItem>(), state.librarySections, state.libraryFilter) {
        value = withContext(Dispatchers.Default) { embyRecentAddedItems(state) }
    }
    val lazyListState = rememberLazyListState()
    val density = LocalDensity.current.density
    // Scroll distance in dp; fixed at 1000 once the first item has scrolled away.
    val offset = remember(lazyListState, density) {
        // Converts pixels to dp: a 330px offset at density 3 gives 110dp.
        derivedStateOf {
            if (lazyListState.firstVisibleItemIndex > 0) 1000f
            else lazyListState.firstVisibleItemScrollOffset / density
        }
    }
    // True only when the offset is exactly zero and no scroll is running, so a fling back to the
    // top reports false until it settles. The hero list and poster tone both receive this flag.
    val atTopState = remember(offset, lazyListState) {
        derivedStateOf { offset.value == 0f && !lazyListState.isScrollInProgress }
    }
    val atTop by atTopState
    val heroes = rememberEmbyHeroes(state, atTop)
    // The hero layout is used only on the root page with at least one hero. An empty hero list
    // falls back to the plain layout.
    val heroHome = !state.searchMode && !inBrowse && heroes.isNotEmpty()
    // The toolbar counts as visible until the first item scrolls past 80dp. The system-bar styling
    // gets true only when that holds on the hero page.
    val toolbarVisibleState = remember(offset) { derivedStateOf { offset.value <= 80f } }
    val toolbarVisible by toolbarVisibleState
    EmbyHeroSystemBars(heroHome && toolbarVisible)
    // Kept as a lambda so the offset is read where blend is invoked, not during this composition.
    // The value is offset/220 clamped to 0..1: 110dp gives 0.5, and both 300dp and the 1000 value
    // give 1.
    val blend = remember(offset) { { (offset.value / 220f).coerceIn(0f, 1f) } }
    // The page count is held at a minimum of 1 so the pager exists even with no heroes. getOrNull
    // on the next line then yields null instead of throwing for the empty case.
    val pager = rememberPagerState(pageCount = { heroes.size.coerceAtLeast(1) })
    val posterTone = rememberPosterTone(heroes.getOrNull(pager.currentPage)?.bitmap, atTop)
    // Opening routes first invokes onManageServerRoutes when one is given, and still sets the
    // routes dialog flag either way.
    val toolbar: @Composable () -> Unit = {
        EmbyHomeToolbar(
            state = state,
            onRefresh = onRefresh,
            onOpenSearch = { searchDialogVisible = true },
            onOpenRoutes = { onManageServerRoutes?.invoke(); routesDialogVisible = true },
            onOpenFilter = { filterDialogVisible = true },
            onSetSortMode = onSetSortMode,
            onOpenLibraries = { librarySettingsVisible = true },
            overHero = heroHome
        )
    }
    val posterWidth = rememberPosterWidth()
    // The content is drawn inside WatchArtworkPriority with the same list state. The full-size box
    // is tinted with the poster tone taken from the current hero page.
    WatchArtworkPriority(lazyListState, true) {
        BoxWithConstraints(Modifier.fillMaxSize().background(posterTone)) {
            // The derived values atTop and toolbarVisible are passed as State objects rather than
            // read values, so reading them happens inside the content.
            EmbyHomeScreenContent(
                posterWidth = posterWidth, wallItems = wallItems, heroHome = heroHome, heroes = heroes,
                pager = pager, blend = blend, listState = lazyListState, offset = offset,
                state = state, toolbar = toolbar, recentAddedItems = recentAddedItems,
                tone = posterTone, atTop = atTopState, toolbarVisible = toolbarVisibleState,
                unifiedLibraries = unifiedLibraries, serverLabel = serverLabel,
                searchDialogVisible = searchDialog,
                librarySettingsVisible = librarySettings,
                routesDialogVisible = routesDialog,
                filterDialogVisible = filterDialog,
                cloudDialogVisible = cloudDialog, recentItems = recentItems,
                libraryPage = inBrowse,
                onSearchQueryChange = onSearchQueryChange, onSearch = onSearch,
                onClearSearch = onClearSearch, onSetSortMode = onSetSortMode,
                onSetLibraryFilter = onSetLibraryFilter,
                onSetLibraryVisibility = onSetLibraryVisibility,
                onMoveLibraryUp = onMoveLibraryUp, onMoveLibraryDown = onMoveLibraryDown,
                onResetLibrarySettings = onResetLibrarySettings,
                onAddRoute = onAddRoute, onSelectRoute = onSelectRoute, onRemoveRoute = onRemoveRoute,
                onTestRoutes = onTestRoutes, onBackupCloud = onBackupCloud,
                onDownloadCloud = onDownloadCloud,
                onOpenItem = onOpenItem, onResumeItem = onResumeItem,
                onRecentDetails = onRecentDetails, onRestartItem = onRestartItem,
                onRemoveRecent = onRemoveRecent,
                onSelectLibrary = onSelectLibrary
            )
        }
    }
}

@Composable
private fun EmbyHomeToolbar(
    state: EmbyUiState,
    onRefresh: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenRoutes: () -> Unit,
    onOpenFilter: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    onOpenLibraries: () -> Unit,
    overHero: Boolean = false
) {
    // Controls whether the overflow dropdown is open. It is closed by dismissal or by choosing any
    // item.
    var more by remember { mutableStateOf(false) }
    // Over the hero, the buttons get the liquidGlass backing and a fixed light text colour.
    // Elsewhere they use no extra modifier and the theme text colour.
    val glassButton = if (overHero) Modifier.liquidGlass(true, 12.dp) else Modifier
    val toolbarText = if (overHero) Color(0xFFEDF8FB) else HDSkyText
    HDSkyTheme(if (overHero) true else null) {
        Box(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = if (state.breadcrumbs.isEmpty() && !state.searchMode) 0.dp else 40.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The tap target is 48dp tall, while the label inside is capped at 150dp wide
                    // and ellipsized to one line.
                    Box(
                        modifier = Modifier
                            .height(48.dp)
                            .clickable { onOpenRoutes() },
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            "线路",
                            Modifier.widthIn(max = 150.dp).then(glassButton).padding(horizontal = 10.dp, vertical = 7.dp),
                            color = toolbarText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Takes up the remaining width so the menu button sits at the far end of the
                    // row.
                    Spacer(Modifier.weight(1f))
                    // Counts how many of the four filter flags are true. With favoritesOnly and
                    // hdrOnly set this is 2, and the filter menu entry shows "(2)". With none set,
                    // no count is shown.
                    val activeFilters = listOf(state.libraryFilter.favoritesOnly, state.libraryFilter.unwatchedOnly, state.libraryFilter.hdrOnly, state.libraryFilter.ultraHdOnly).count { it }
                    Box {
                        // The outer 48dp box is the touch target, and the 32dp inner box carries
                        // the visible glass backing.
                        Box(
                            modifier = Modifier.size(48.dp).clickable { more = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Box(
                                modifier = Modifier.size(32.dp).then(glassButton),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Filled.MoreVert, "更多操作", Modifier.size(18.dp), toolbarText)
                            }
                        }
                        // Each entry closes the menu before running its callback, so the menu is
                        // gone before any dialog flag takes effect.
                        DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                            DropdownMenuItem(text = { Text("搜索") }, onClick = { more = false; onOpenSearch() })
                            DropdownMenuItem(text = { Text(if (activeFilters > 0) "筛选 ($activeFilters)" else "筛选") }, onClick = { more = false; onOpenFilter() })
                            DropdownMenuItem(text = { Text("刷新") }, onClick = { more = false; onRefresh() })
                            DropdownMenuItem(text = { Text("媒体库") }, onClick = { more = false; onOpenLibraries() })
                            // Adds one entry per EmbySortMode constant, in declaration order,
                            // directly after the fixed entries.
                            EmbySortMode.values().forEach { mode ->
                                DropdownMenuItem(text = { Text(mode.label) }, onClick = { more = false; onSetSortMode(mode) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A title row with an outlined button that shows the current mode's label. The button opens a menu
 * of every sort mode, and its expanded state is local to this composable.
 */
@Composable
fun SortBar(mode: EmbySortMode, onSetSortMode: (EmbySortMode) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text("影视内容", modifier = Modifier.weight(1f), color = HDSkyText, fontWeight = FontWeight.Bold)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { expanded = true }) { Text(mode.label) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                EmbySortMode.values().forEach { item ->
                    DropdownMenuItem(text = { Text(item.label) }, onClick = { expanded = false; onSetSortMode(item) })
                }
            }
        }
    }
}

/**
 * Title and subtitle are bottom-aligned, so the 11sp subtitle sits level with the foot of the 16sp
 * title, 8dp to its right.
 */
@Composable
fun HomeSectionTitle(title: String, subtitle: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
        Text(title, color = HDSkyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
    }
}
