/*
 * Emits the Emby home screen's lazy-list items into a LazyListScope when invoked, using only the
 * values captured as constructor fields. Items come in a fixed order: a hero banner or toolbar,
 * then the home rows (unified feed rows or the older continue-watching and favorites rows, then
 * one row per library), then the search and header items, the error and loading items, and last
 * either the poster wall or an empty-state text. Search mode and libraryPage turn off the home
 * rows. The library header and the edit button both open the settings dialog by setting
 * librarySettingsVisible to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.EmbyHero
import de.brasatra.hdsky.data.isWatchPlaylist
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyDanger

/**
 * Because it implements (LazyListScope) -> Unit, an instance can be passed wherever LazyColumn
 * content is expected.
 */
internal class EmbyHomeLazyContent(
    val heroHome: Boolean,
    val state: EmbyUiState,
    val libraryPage: Boolean,
    val unifiedLibraries: UnifiedWatchLibraries?,
    val recentItems: List<EmbyHistoryEntry>,
    val wallRows: List<List<EmbyMediaItem>>,
    val heroes: List<EmbyHero>,
    val pager: PagerState,
    val blend: () -> Float,
    val onOpenItem: (EmbyMediaItem) -> Unit,
    val tone: Color,
    val atTop: State<Boolean>,
    val searchDialogVisible: MutableState<Boolean>,
    val filterDialogVisible: MutableState<Boolean>,
    val routesDialogVisible: MutableState<Boolean>,
    val toolbar: @Composable () -> Unit,
    val onResumeItem: (EmbyMediaItem) -> Unit,
    val onRecentDetails: (EmbyMediaItem) -> Unit,
    val onRestartItem: (EmbyMediaItem) -> Unit,
    val onRemoveRecent: (EmbyMediaItem) -> Unit,
    val librarySettingsVisible: MutableState<Boolean>,
    val onSelectLibrary: (EmbyLibrary) -> Unit,
    val serverLabel: String,
    val recentAddedItems: State<List<EmbyMediaItem>>,
    val onClearSearch: () -> Unit,
    val onSetSortMode: (EmbySortMode) -> Unit,
    val wallItems: List<EmbyMediaItem>,
    val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    val onSearch: () -> Unit,
    val columns: Int,
    ) : (LazyListScope) -> Unit {
        override fun invoke(scope: LazyListScope) {
            // Only the hero item is keyed. EmbyHeroBannerSection returns a function that is called
            // with the item scope (this), which is the same pattern the later section helpers use.
            if (heroHome) scope.item(key = "hero") {
                EmbyHeroBannerSection(
                    heroes,
                    pager,
                    blend,
                    onOpenItem,
                    tone,
                    atTop,
                    searchDialogVisible,
                    filterDialogVisible,
                    routesDialogVisible,
                )(this)
            } else scope.item {
                toolbar()
            }
            if (!state.searchMode && !libraryPage) {
                // The unified feed's resume and favorites rows appear only when non-empty, each
                // under a fixed key.
                unifiedLibraries?.feed?.let { feed ->
                    if (feed.resume.isNotEmpty()) {
                        scope.item(key = "multi-resume") { MultiEmbyResumeRow(feed, true) }
                    }
                    if (feed.favorites.isNotEmpty()) {
                        scope.item(key = "multi-favorites") { EmbyHomeScreenFavoritesItem(feed)(this) }
                    }
                }
            }
            // These rows are used only when there is no unified feed, so the two sets of resume
            // and favorites rows never appear together.
            if (unifiedLibraries?.feed == null && !state.searchMode && !libraryPage && recentItems.isNotEmpty()) {
                scope.item {
                    ContinueWatchingRow(
                        recentItems = recentItems,
                        onResumeItem = onResumeItem,
                        onRecentDetails = onRecentDetails,
                        onRestartItem = onRestartItem,
                        onRemoveRecent = onRemoveRecent,
                    )
                }
            }
            if (unifiedLibraries?.feed == null && !state.searchMode && !libraryPage && state.favoriteItems.isNotEmpty()) {
                scope.item { FavoritesRow(state, onOpenItem) }
            }
            if (!state.searchMode && !libraryPage) {
                scope.item {
                    LibraryHomeHeader(
                        state.copy(librarySettings = unifiedLibraries?.settings ?: state.librarySettings),
                    ) { librarySettingsVisible.value = true }
                }
                // If IDs repeat, associateBy keeps the last section for each ID.
                val sectionByLibraryId = state.librarySections.associateBy { it.library.id }
                // Adds one keyed LibraryHomeRow for a library ID, or nothing when no section or
                // setting matches, when the library is a watch playlist, or when the
                // classified-series section is empty.
                val resolveRows = resolveRows@{ libraryId: String ->
                    // Libraries without a loaded section fall back to an empty placeholder section.
                    val sec = sectionByLibraryId[libraryId]
                        ?: state.librarySettings.find { it.library.id == libraryId }?.let { setting ->
                            EmbyLibrarySection(library = setting.library)
                        } ?: return@resolveRows
                    if (isWatchPlaylist(sec.library)) return@resolveRows
                    if (libraryId == "hdsky:classified-series" && sec.items.isEmpty()) return@resolveRows
                    val section = sec
                    // Lazy-list keys must be unique, so each library ID must be resolved at most
                    // once per invocation.
                    scope.item(key = "library-section-$libraryId") {
                        LibraryHomeRow(
                            section = if (libraryId == "hdsky:recent-added") {
                                // An empty recent-added section shows recentAddedItems instead,
                                // and it is always sorted RECENT whatever state.sortMode is.
                                section.copy(items = section.items.ifEmpty { recentAddedItems.value })
                            } else section,
                            sortMode = if (libraryId == "hdsky:recent-added") {
                                EmbySortMode.RECENT
                            } else state.sortMode,
                            filter = state.libraryFilter,
                            onOpenLibrary = onSelectLibrary,
                            onOpenItem = onOpenItem,
                            serverLabel = serverLabel,
                        )
                    }
                }
                val unified = unifiedLibraries
                if (unified != null) {
                    // The unified rows choose which library IDs appear and in what order, and they
                    // call resolveRows for each one.
                    unified.rows.invoke(scope, resolveRows)
                } else {
                    // distinctBy keeps keys unique. For example, sections with IDs a, b, a resolve
                    // a and then b, and the a row takes its content from the last a section
                    // through sectionByLibraryId.
                    state.librarySections.distinctBy { it.library.id }.forEach { section ->
                        resolveRows(section.library.id)
                    }
                }
                // This opens the same settings dialog as the header.
                scope.item { EditLibraryLayoutButton { librarySettingsVisible.value = true } }
            }
            if (state.searchMode) {
                scope.item { EmbyClearSearchRow(state, onClearSearch)(this) }
            }
            // The sort, filter and search header appears on library pages and in search mode.
            if (libraryPage || state.searchMode) {
                scope.item {
                    EmbyHomeScreenHeaderItem(state, onSetSortMode, wallItems, onSetLibraryFilter, onSearch)(this)
                }
            }
            // A non-null error appears as padded text in the danger color.
            state.error?.let {
                scope.item { Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = HDSkyDanger) }
            }
            if (state.loading) {
                scope.item { CircularProgressIndicator(modifier = Modifier.padding(40.dp)) }
            }
            // Each wall row is a full-width Row whose cells have equal weight.
            if (wallRows.isNotEmpty()) {
                scope.items(
                    items = wallRows,
                    key = EmbyHomeScreenRowKey,
                ) { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        row.forEach { item ->
                            Box(Modifier.weight(1f)) { PosterMediaCard(item, { onOpenItem(item) }, grid = true) }
                        }
                        // Spacers fill out a short row so its cells keep the same width. With
                        // columns 4 and a 3-item row, one spacer is added and each card takes a
                        // quarter of the width. A row longer than columns adds no spacers.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // Wall rows replace the empty-state row.
                return
            }
            // This is reached only when wallRows is empty, and it appears only after loading has
            // finished, on a library page, in search mode, or when there are no library sections.
            if (!state.loading && (libraryPage || state.searchMode || state.librarySections.isEmpty())) {
                scope.item { EmbyHomeScreenEmptyText(state)() }
            }
        }
    }
