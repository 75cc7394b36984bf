/*
 * Builds the library part of a home screen: a header with a settings button, one horizontal shelf
 * per library section, a tappable shelf title bar and a centred edit button. LibraryHomeRow turns
 * a section, sort mode and filter into display items through displayEmbyLibraryItems on a
 * background dispatcher. It then keeps only the first cards for the shelf while the title still
 * reports a count. When there are no items, a text message replaces the shelf, chosen from the
 * section's preview and failure flags. Every action is passed up through callbacks, so no
 * composable here changes state itself.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.displayEmbyLibraryItems

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Limits only the cards drawn per shelf. The header count still uses the full list, so 40 items
 * show "40 部" but only 12 posters.
 */
private const val HOME_LIBRARY_CARD_LIMIT = 12

@Composable
internal fun LibraryHomeHeader(
    state: EmbyUiState,
    onOpenSettings: () -> Unit
) {
    // Counts the visible entries against all entries, so 3 of 5 visible renders "3 / 5 个".
    val visibleCount = state.librarySettings.count { it.visible }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("媒体库", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("$visibleCount / ${state.librarySettings.size} 个", color = HDSkyMuted, fontSize = 12.sp)
        // The weighted spacer takes the leftover width and pushes the settings button to the right
        // edge.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, contentDescription = "编辑媒体库", tint = HDSkyMuted)
        }
    }
}

@Composable
internal fun LibraryHomeRow(
    section: EmbyLibrarySection,
    sortMode: EmbySortMode,
    filter: EmbyLibraryFilter,
    onOpenLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    serverLabel: String = "HDSky"
) {
    // Each key change to section, sortMode or filter restarts the producer. Until it finishes,
    // items is the empty initial list, so the empty-state message shows in the meantime.
    val items by produceState(
        initialValue = emptyList<EmbyMediaItem>(),
        key1 = section,
        key2 = sortMode,
        key3 = filter
    ) {
        // Sorting and filtering run off the main thread, so a large library does not block
        // composition.
        value = withContext(Dispatchers.Default) {
            displayEmbyLibraryItems(section, sortMode, filter)
        }
    }
    // Keying on items means the slice is rebuilt only when a new list is produced, not on every
    // recomposition.
    val previewItems = remember(items) {
        items.take(HOME_LIBRARY_CARD_LIMIT)
    }
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // A preview-only section reports its previewCount because its loaded items may be partial;
        // a full section reports how many items survived the filter.
        MediaLibraryShelfHeader(
            title = "${section.library.name} · $serverLabel",
            count = if (section.previewOnly) section.previewCount else items.size,
            open = { onOpenLibrary(section.library) }
        )
        if (items.isEmpty()) {
            // A preview that reports zero items is shown as empty, not as still loading
            val message = when {
                section.previewOnly && section.previewCount == 0 -> "这个媒体库暂时没有可展示的内容。"
                // The first matching branch wins. A failed section that is not a zero-count
                // preview shows the retry text, which points at the header tap that calls
                // onOpenLibrary.
                section.loadFailed -> "暂时无法读取媒体库，点击标题重试。"
                section.previewOnly -> "正在读取媒体库…"
                else -> "这个媒体库暂时没有可展示的内容。"
            }
            Text(
                message,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = HDSkyMuted,
                fontSize = 12.sp
            )
        } else {
            // The same list state goes to WatchArtworkPriority and to the LazyRow, so both see one
            // scroll position.
            val rowState = rememberLazyListState()
            WatchArtworkPriority(rowState) {
                LazyRow(
                    state = rowState,
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys join library id and item id. Item ids must therefore be unique within a
                    // section, because LazyRow does not accept duplicate keys.
                    items(previewItems, key = { item -> "${section.library.id}-${item.id}" }) { item ->
                        PosterMediaCard(item, { onOpenItem(item) })
                    }
                }
            }
        }
    }
}

@Composable
fun MediaLibraryShelfHeader(
    title: String,
    count: Int?,
    open: () -> Unit
) {
    // Clipping comes before clickable, so the press ripple follows the rounded corners. Padding
    // comes after it, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { open() }
            .padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = HDSkyText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A null count shows a dash instead of a number; 12 renders as "12 部".
        Text(count?.let { "$it 部" } ?: "—", color = HDSkyMuted, fontSize = 11.sp)
        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = "打开媒体库", tint = HDSkyMuted)
    }
}

@Composable
fun EditLibraryLayoutButton(onClick: () -> Unit) {
    // The full-width row with centred arrangement places the button in the middle of the screen.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center
    ) {
        TextButton(onClick = onClick) {
            Text("编辑媒体库布局")
        }
    }
}
