/*
 * Shows one season's episodes as a horizontal row of cards, with an optional row of chips that
 * pick a page of 30. It removes duplicate episodes, finds the card that matches the resume entry,
 * and starts on that card's page. When the season reports an episodeCount, paging is done by the
 * server: chips call onPage, and the active page is season.pageIndex. Otherwise the loaded list is
 * split into chunks here, and the chosen chunk is kept in remembered state. The row scrolls to the
 * resume episode whenever the season or the active page changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

// Episodes are grouped into segments of 30.
internal fun episodeSegment(index: Int): Int = (index.coerceAtLeast(0) / 30)

@Composable fun EmbyEpisodePanel(season: EmbySeason?, resume: EmbyHistoryEntry?, onPage: (Int) -> Unit = {}, onPlay: (EmbyMediaItem) -> Unit) {
    if (season == null) return
    // Drop duplicate episodes, keyed by episode number when known, otherwise by id.
    val episodes = remember(season.episodes) {
        // The first item with a given key is kept and later ones are dropped. An episode whose
        // indexNumber is zero or less is keyed by its id.
        val seen = HashSet<String>()
        season.episodes.filter { seen.add(if (it.indexNumber > 0) "e:${it.indexNumber}" else it.id) }
    }
    // An episode matches by id, or by the same episode and season numbers. With no match, -1
    // becomes 0, so the first episode and segment 0 are used.
    val resumeIndex = episodes.indexOfFirst { episode -> episode.id == resume?.item?.id || (episode.indexNumber > 0 && resume != null && episode.indexNumber == resume.item?.indexNumber && episode.parentIndexNumber == resume.item?.parentIndexNumber) }.coerceAtLeast(0)
    // Keyed on season.id, so switching seasons resets the chosen chunk, while a new resume entry
    // in the same season keeps the user's choice.
    val selectedSegment = remember(season.id) { mutableStateOf(episodeSegment(resumeIndex)) }
    val chunks = remember(episodes) { episodes.chunked(30) }
    val serverPaged = season.episodeCount > 0
    // Rounds up, so 61 episodes give (61 + 29) / 30 = 3 pages.
    val pageCount = if (serverPaged) ((season.episodeCount + 29) / 30) else chunks.size
    // coerceIn keeps a stale local choice within the current chunks, and an empty list gives 0.
    val activeSegment = if (serverPaged) season.pageIndex else selectedSegment.value.coerceIn(0, (chunks.size - 1).coerceAtLeast(0))
    val listState = rememberLazyListState()
    // In local mode, resume index 45 falls in segment 1 and scrolls to item 15 of that chunk.
    // Other segments scroll to their start.
    LaunchedEffect(season.id, activeSegment) { listState.scrollToItem(if (serverPaged) resumeIndex else if (activeSegment == episodeSegment(resumeIndex)) resumeIndex % 30 else 0) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (pageCount > 1) LazyRow(contentPadding = PaddingValues(horizontal = 16.dp)) {
            // For 75 episodes, segment 2 reads 61–75. In server mode a click only calls onPage,
            // and the highlight moves once the caller supplies a new pageIndex.
            items(pageCount) { segment -> FilterChip(selected = activeSegment == segment, onClick = { if (serverPaged) onPage(segment) else selectedSegment.value = segment }, label = { Text("${segment * 30 + 1}–${minOf(if (serverPaged) season.episodeCount else episodes.size, (segment + 1) * 30)} 集") }, modifier = Modifier.padding(end = 8.dp)) }
        }
        WatchArtworkPriority(listState) {
        LazyRow(state = listState, contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Server mode shows the whole loaded list. getOrNull covers an empty chunk list.
            val visible = if (serverPaged) episodes else chunks.getOrNull(activeSegment) ?: emptyList()
            items(visible.size, key = { visible[it].id }) { index ->
                val episode = visible[index]
                Column(modifier = Modifier.width(236.dp).clickable { onPlay(episode) }, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    EmbyBackdropImage(episode, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)))
                    // The bar appears only on an exact id match. For example, 30 minutes of 60
                    // gives 0.5.
                    if (resume != null && episode.id == resume.item?.id && resume.durationMs > 0) LinearProgressIndicator(progress = (resume.positionMs.toFloat() / resume.durationMs).coerceIn(0f, 1f), modifier = Modifier.fillMaxWidth())
                    // Dividing by 600,000,000 turns the ticks into minutes, so 27,000,000,000
                    // gives 45. A result of zero drops that part of the line.
                    Text(listOfNotNull("第 ${episode.indexNumber} 集", (episode.runtimeTicks / 600_000_000).takeIf { it > 0 }?.let { "$it 分钟" }, "已看".takeIf { episode.isPlayed }).joinToString(" · "), color = HDSkyMuted, fontSize = 11.sp)
                    // Hide names that look like file names or just repeat the episode number.
                    episode.name.takeIf { it.isNotBlank() && it.length <= 70 && !it.contains(Regex("(?i)(S\\d{1,3}E\\d{1,4}|\\.(mkv|mp4|avi|m2ts|iso)$|2160p|1080p|720p|WEB[ ._-]?DL|BluRay)")) && it != "第 ${episode.indexNumber} 集" && it != "第${episode.indexNumber}集" }?.let { Text(it, color = HDSkyText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    // The overview is limited to two lines.
                    if (episode.overview.isNotBlank()) Text(episode.overview, color = HDSkyMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        }
    }
}
