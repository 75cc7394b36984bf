/*
 * Shows a chat media picker with emoji, sticker and GIF tabs, loads its catalog from
 * ChatMediaRepository and passes the chosen item to send. The emoji tab hands off to the caller's
 * emoji slot. The other tabs filter the catalog by type and show recently used items of that type
 * above the full list, in a grid sized to the available width. Picking an item records it as used,
 * refreshes the recent list and then calls send.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatMediaItem
import de.brasatra.hdsky.ui.ChatMediaRepository
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import java.util.concurrent.CancellationException

@Composable
fun ChatMediaPicker(
    compact: Boolean,
    emoji: @Composable () -> Unit,
    send: (ChatMediaItem) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context so the repository is fetched again only if the context changes.
    val repository = remember(context) { ChatMediaRepository.get(context) }
    var type by remember { mutableStateOf("emoji") }
    var items by remember { mutableStateOf<List<ChatMediaItem>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var dispatching by remember { mutableStateOf(false) }
    // Keyed on type, so switching tabs reloads the recent ids for the newly selected type.
    var recent by remember(type) { mutableStateOf(repository.recent(type)) }

    // Show the cached catalog first, then try to load a fresh one.
    LaunchedEffect(Unit) {
        // The cached catalog fills the grid at once. The fresh load below then replaces it if it
        // succeeds.
        items = repository.catalog(false)
        try {
            items = repository.catalog(true)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving the composition stops the effect instead of
            // being shown as a load error.
            throw exception
        } catch (exception: Exception) {
            error = "素材目录暂不可用，已保留本机缓存"
        }
    }

    Surface(color = HDSkyBackground, border = BorderStroke(1.dp, HDSkyLine)) {
        Column(Modifier.fillMaxWidth().padding(6.dp)) {
            // The dispatching flag is set on the first pick and nothing here clears it, so only
            // one item is sent while this composition lives.
            fun select(item: ChatMediaItem) {
                if (dispatching) return
                dispatching = true
                repository.used(item)
                recent = repository.recent(type)
                send(item)
            }

            Row(Modifier.fillMaxWidth()) {
                // Each pair maps the type value that catalog items carry to the tab's label. The
                // current tab gets a check mark.
                listOf("emoji" to "表情", "sticker" to "贴纸", "gif" to "GIF").forEach {
                    TextButton(
                        { type = it.first },
                        modifier = Modifier.weight(1f)
                    ) { Text((if (type == it.first) "✓ " else "") + it.second, fontSize = 12.sp) }
                }
            }
            if (type == "emoji") emoji() else {
                val selected = items.filter { it.type == type }
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Cells are 72 dp wide, so a 300 dp width gives 4 columns. A width under 72 dp
                    // still gets one column.
                    val columns = (maxWidth.value / 72).toInt().coerceAtLeast(1)
                    // Recent ids are matched against the current tab's items, and ids missing from
                    // the catalog are dropped. The list is capped at four rows, for example 16
                    // items with 4 columns.
                    val recentItems = recent.mapNotNull { id ->
                        selected.firstOrNull { it.id == id }
                    }.take(columns * 4)
                    LazyVerticalGrid(
                        GridCells.Fixed(columns),
                        Modifier.fillMaxWidth().heightIn(max = if (compact) 80.dp else 216.dp)
                    ) {
                        // The "recent-" prefix keeps these keys apart from the same item's key in
                        // the full list below, since grid keys must be unique.
                        items(
                            recentItems.size,
                            key = { "recent-${recentItems[it].id}" }
                        ) { i ->
                            val item = recentItems[i]
                            PickerCell(item) { select(item) }
                        }
                        // A full-width spacer ends the recent block, so the full list starts on a
                        // new row.
                        if (recentItems.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(1.dp)) }
                        }
                        items(selected.size, key = { selected[it].id }) { i ->
                            PickerCell(selected[i]) { select(selected[i]) }
                        }
                    }
                }
                // The load error is shown only when this type has no items; otherwise a loading
                // message appears.
                if (selected.isEmpty()) {
                    Text(error.ifBlank { "素材加载中…" }, color = HDSkyMuted, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun PickerCell(item: ChatMediaItem, select: () -> Unit) {
    // The fixed 72 dp width matches the divisor used to count grid columns.
    Box(Modifier.size(72.dp, 54.dp).clickable(onClick = select)) {
        Box(Modifier.padding(8.dp)) { ChatMediaContent(item.text, true) }
    }
}
