/*
 * Renders the detail page for one media item from EmbyUiState as a lazily built column, and draws
 * nothing when no detail item is set. It first merges favorite and played flags across versions
 * that share the item's directoryWorkID. For series it then picks a target episode from the resume
 * entry or the selected season, and passes that choice to the action row and to the
 * additional-sources slot. Per-item UI state (the explicit season choice, the poster bitmap and
 * the synopsis dialog flag) is keyed on the item id, so it resets when another item opens. Series
 * get version tabs, a season selector and an episode panel, while other items get a horizontal
 * versions row.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.LocalFrostedArtwork
import de.brasatra.hdsky.ui.findDetailResumeEntry

/**
 * onRestartItem defaults to onOpenItem, so a restart acts like opening unless a separate handler
 * is given; serverSources and additionalSources add list rows only when they are non-null.
 */
@Composable
fun EmbyDetailsScreen(
    state: EmbyUiState,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onEpisodePage: (Int) -> Unit = {},
    onCancelPending: (EmbyMediaItem, Boolean) -> Unit = { _, _ -> },
    onOpenRoutes: () -> Unit = {},
    onRestartItem: (EmbyMediaItem) -> Unit = onOpenItem,
    serverSources: (@Composable () -> Unit)? = null,
    serverLabel: String = "HDSky",
    additionalSources: (@Composable (item: EmbyMediaItem, analysisItem: EmbyMediaItem) -> Unit)? = null,
) {
    val rawItem = state.detailItem ?: return
    // A blank directoryWorkID yields an empty group, so items without a work id keep their own
    // flags instead of matching every version that also has a blank id.
    val directoryGroup = state.detailVersions.filter { version ->
        rawItem.directoryWorkID.isNotBlank() &&
            version.directoryWorkID == rawItem.directoryWorkID
    }
    // Versions of the same directory work share their favorite/played state; pending targets take precedence.
    val groupedItem = if (directoryGroup.isNotEmpty()) {
        // Example: the raw item is not a favorite, one of three grouped versions is, and there is
        // no pending target, so isFavorite becomes true; with pendingFavoriteTarget set to false
        // it stays false despite the group.
        rawItem.copy(
            isFavorite = rawItem.pendingFavoriteTarget ?: directoryGroup.any { it.isFavorite },
            isPlayed = rawItem.pendingPlayedTarget ?: directoryGroup.any { it.isPlayed },
        )
    } else {
        rawItem
    }
    val item = rememberSharedMediaItem(groupedItem)
    // An item counts as a series if its directory kind is "tv" or its type is "Series" in any
    // letter case.
    val isSeries = item.directoryKind == "tv" || item.type.equals("Series", ignoreCase = true)
    // Falls back to the first season when the selected id is null or not in the list; the result
    // is null only when there are no seasons.
    val selectedSeason = state.detailSeasons.firstOrNull { it.id == state.selectedSeasonId }
        ?: state.detailSeasons.firstOrNull()
    val resumeEntry = findDetailResumeEntry(item, state.recentItems)
    // Keyed on item.id so opening another item clears an explicit season pick; the state holder
    // itself goes to the action and season-selector rows so they can set it.
    val explicitSeasonState = remember(item.id) { mutableStateOf(false) }
    var explicitSeason by explicitSeasonState
    // Series target the resume episode (unless another season was picked explicitly), otherwise the first
    // episode of the selected season; movies target the item itself.
    val selectedEpisode = when {
        !isSeries -> item
        else -> {
            val resumeEp = resumeEntry?.item
            val resumeMatch = resumeEp?.takeUnless {
                // The resume episode is dropped only when a season was picked explicitly and
                // either no season resolves or the season's indexNumber differs from the resume
                // episode's parentIndexNumber.
                explicitSeason && (selectedSeason == null || it.parentIndexNumber != selectedSeason.indexNumber)
            }
            val resumeConcrete =
                resumeMatch?.let { rm ->
                    selectedSeason?.episodes?.firstOrNull {
                        it.indexNumber == rm.indexNumber && it.parentIndexNumber == rm.parentIndexNumber
                    } ?: rm
                }
            // With no resume match the first episode of the selected season is used; with no
            // season or no episodes, selectedEpisode is null.
            resumeConcrete
                ?: selectedSeason?.episodes?.firstOrNull()
        }
    }
    // For series the additional-sources slot gets the chosen episode as its analysis item; for
    // movies, or when no episode resolved, it gets the item.
    val detailPreviewItem = if (isSeries && selectedEpisode != null) selectedEpisode else item
    // Keyed on item.id so the previous item's poster cannot tint the new page; the header row
    // receives this holder and the tone is derived from its bitmap.
    val posterState = remember(item.id) { mutableStateOf<Bitmap?>(null) }
    val posterBitmap by posterState
    val tone = rememberPosterTone(posterBitmap)
    val glassArtwork = LocalFrostedArtwork.current
    val synopsisState = remember(item.id) { mutableStateOf(false) }
    var synopsisExpanded by synopsisState
    val detailListState = rememberLazyListState()

    WatchArtworkPriority(detailListState) {
        LazyColumn(
            state = detailListState,
            modifier = Modifier
                .fillMaxSize()
                .background(tone),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Stable keys keep each row's identity when optional rows such as the notice or the
            // loading indicator appear or vanish.
            item(key = "detail-header") {
                EmbyItemContent(item, posterState, glassArtwork, tone, onRefresh, state, isSeries).run { Content() }
            }
            item(key = "detail-actions") {
                EmbyDetailsItemContent(
                    selectedEpisode, item, resumeEntry, onOpenItem, explicitSeasonState, state, isSeries,
                    onToggleFavorite, onTogglePlayed, onRestartItem, onCancelPending,
                ).run { invoke() }
            }
            state.detailNotice?.let { notice ->
                item(key = "detail-notice") { Text(notice, color = HDSkyMuted, modifier = Modifier.padding(horizontal = 16.dp)) }
            }
            if (state.detailLoading) item(key = "detail-loading") { CircularProgressIndicator(Modifier.padding(horizontal = 16.dp)) }
            if (item.overview.isNotBlank()) item(key = "detail-overview") { OverviewItem(item, synopsisState).run { Content() } }
            if (isSeries) {
                // Tabs appear only with more than one version; a tab click marks the season as
                // explicit before forwarding the id, so a resume episode in another season no
                // longer overrides the pick.
                if (state.detailVersions.size > 1) item(key = "detail-version-tabs") {
                    EmbySeriesVersionTabs(state.detailVersions, state.detailSeasons, selectedSeason, serverLabel) { id ->
                        explicitSeason = true
                        onSelectSeason(id)
                    }
                }
                item(key = "detail-seasons") {
                    SeasonSelectorItem(state, selectedSeason, explicitSeasonState, onSelectSeason).run { Content() }
                }
                // The episode panel is left out when no season is available.
                selectedSeason?.let { season ->
                    item(key = "detail-episodes") { EpisodePanelItem(season, resumeEntry, onEpisodePage, onOpenItem).run { Content() } }
                }
            } else {
                item(key = "detail-versions") {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = EmbyVersionsRowContent(state, item, serverLabel, onOpenItem),
                    )
                }
            }
            if (item.cast.isNotEmpty()) item(key = "detail-people") { Box(Modifier.padding(horizontal = 16.dp)) { CastRow(item.cast) } }
            serverSources?.let { sources -> item(key = "detail-server-sources") { sources() } }
            additionalSources?.let { extra -> item(key = "detail-additional-sources") { extra(item, detailPreviewItem) } }
        }
    }

    // The dialog sits outside the LazyColumn so it overlays the whole page; dismissing it or
    // pressing OK clears the flag that OverviewItem shares through synopsisState.
    if (synopsisExpanded) {
        AlertDialog(
            onDismissRequest = { synopsisExpanded = false },
            confirmButton = {
                TextButton(onClick = { synopsisExpanded = false }) { Text("OK") }
            },
            title = { Text("Übersicht") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The 420 dp height cap with vertical scrolling keeps long synopses inside the
                    // dialog.
                    Text(item.overview)
                }
            },
        )
    }
}
