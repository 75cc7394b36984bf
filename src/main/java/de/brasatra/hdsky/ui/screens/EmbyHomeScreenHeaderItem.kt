/*
 * Draws the header above the media wall. It shows the sort bar, then a row with the match count
 * and optional clear and retry buttons. State is only read here. Sort, filter and retry changes go
 * back through the callbacks, so the caller decides what happens next.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted

/**
 * Only wallItems.size is read here, for the count text.
 */
internal class EmbyHomeScreenHeaderItem(private val state: EmbyUiState, private val onSetSortMode: (EmbySortMode) -> Unit, private val wallItems: List<EmbyMediaItem>, private val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit, private val onSearch: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The sort bar gets the current mode and hands any new choice straight to
            // onSetSortMode.
            SortBar(state.sortMode, onSetSortMode)
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the count all leftover width, which pushes the buttons to the
                // row's end.
                Text(text = "${wallItems.size} 部匹配内容", modifier = Modifier.weight(1f), color = HDSkyMuted, fontSize = 12.sp)
                // Clear shows only when the filter differs from a fresh EmbyLibraryFilter(), and
                // it resets the filter to that default.
                if (state.libraryFilter != EmbyLibraryFilter()) {
                    TextButton(onClick = { onSetLibraryFilter(EmbyLibraryFilter()) }, content = { Text("清除筛选") })
                }
                // Retry shows only when searchStatus is "failed". Clear and retry can both appear
                // at once.
                if (state.searchStatus == "failed") {
                    TextButton(onClick = onSearch, content = { Text("重试") })
                }
            }
        }
    }
}
