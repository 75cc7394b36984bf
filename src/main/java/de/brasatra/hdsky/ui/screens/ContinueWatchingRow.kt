/*
 * Renders the home screen's continue-watching section as a fixed heading above a horizontally
 * scrolling row with one landscape card per history entry. Each card's four actions unwrap the
 * entry to its media item and pass it to the matching callback, so the caller decides what resume,
 * details, restart and remove do. As an extension on LazyItemScope, it is meant to be emitted as
 * one item inside an outer lazy list.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
internal fun LazyItemScope.ContinueWatchingRow(
    recentItems: List<EmbyHistoryEntry>,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onRecentDetails: (EmbyMediaItem) -> Unit,
    onRestartItem: (EmbyMediaItem) -> Unit,
    onRemoveRecent: (EmbyMediaItem) -> Unit,
) {
    HomeSectionTitle(
        title = "继续观看",
        subtitle = "从上次进度继续",
    )
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Stable keys let each card keep its state and the row keep its scroll position when
        // entries are removed or reordered.
        items(recentItems, key = EmbyHomeScreenRecentKey) { entry ->
            RecentLandscapeCard(
                entry = entry,
                onClick = { onResumeItem(entry.item) },
                onDetails = { onRecentDetails(entry.item) },
                onRestart = { onRestartItem(entry.item) },
                onRemove = { onRemoveRecent(entry.item) },
            )
        }
    }
}
