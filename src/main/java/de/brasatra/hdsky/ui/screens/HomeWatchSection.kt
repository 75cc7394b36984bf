/*
 * Renders the home screen's watch card. It shows a header that opens the full watch view, followed
 * by either multi-server rows or single-server resume and recently-added shelves. HomeWatchSection
 * builds deduplicated, capped lists from EmbyUiState and hands each entry to HomeWatchCard, which
 * draws a 16:9 thumbnail with a title, subtitle, optional source badge and progress bar.
 * RecentServerShelf supplies the labelled horizontal row for the recent list. Clicks are passed
 * back through onResume and onDetails.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.buildEmbyRecentItems

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HomeWatchSection(
    state: EmbyUiState,
    onOpenWatch: () -> Unit,
    onResume: (EmbyMediaItem) -> Unit,
    onDetails: (EmbyMediaItem) -> Unit,
    serverLabel: String = "HDSky",
    multiFeed: MultiEmbyFeed? = null
) {
    // Keyed on recentItems, so the dedup and the cap of eight rerun only when that list changes;
    // distinctBy keeps the first entry for each id.
    val resume = remember(state.recentItems) { state.recentItems.distinctBy { it.item.id }.take(8) }
    // Matches the section with the fixed id "hdsky:recent-added"; with no match, or no items, the
    // result is an empty list.
    val existingRecentLibrary = state.librarySections.firstOrNull { it.library.id == "hdsky:recent-added" }?.items.orEmpty()
    // The producer restarts whenever either key changes. Because the initial value is the existing
    // list, a present section shows at once without waiting for the coroutine.
    val recentLibrary by produceState(existingRecentLibrary, existingRecentLibrary, state.librarySections) {
        // Without a recent-added section, build the list from all library sections off the main thread
        value = existingRecentLibrary.ifEmpty {
            withContext(Dispatchers.Default) { buildEmbyRecentItems(state.librarySections) }
        }
    }
    SectionCard(Modifier, 14.dp) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("观影专区", color = HDSkyText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenWatch) { Text("观影") }
        }
        // A supplied multiFeed replaces all single-server content; every later block also checks
        // multiFeed == null, so the two modes never render together.
        if (multiFeed != null) {
            MultiEmbyResumeRow(multiFeed, true)
            MultiEmbyUpdateRow(multiFeed, "追更提醒", multiFeed.following, true)
            MultiEmbyUpdateRow(multiFeed, "最近更新", multiFeed.updates, false)
        }
        if (multiFeed == null && state.loggedIn && resume.isNotEmpty()) {
            Text("继续观看", color = HDSkyText, fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(resume, key = { it.item.id }) { entry ->
                    val progress = entry.durationMs.takeIf { it > 0 }?.let { entry.positionMs.toFloat() / it }?.coerceIn(0f, 1f)
                    // Rounds up to whole minutes: 90_000 ms left gives (90_000 + 59_999) / 60_000
                    // = 2. A position past the duration is clamped to 0 first.
                    val remainingMinutes = ((entry.durationMs - entry.positionMs).coerceAtLeast(0) + 59_999) / 60_000
                    // Progress is null when durationMs is not positive, and then the card gets no
                    // subtitle and no bar.
                    HomeWatchCard(
                        item = entry.item,
                        subtitle = if (progress != null) "剩余 $remainingMinutes 分钟" else "",
                        progress = progress,
                        onClick = { onResume(entry.item) }
                    )
                }
            }
        }
        if (multiFeed == null && state.loggedIn && recentLibrary.isNotEmpty()) {
            RecentServerShelf(serverLabel) {
                // Deduplicates before the ids are used as item keys, and caps the shelf at twelve.
                val recent = recentLibrary.distinctBy { it.id }.take(12)
                // The subtitle is the year only when it is positive; otherwise it is empty and
                // HomeWatchCard hides it.
                items(recent, key = { it.id }) { item ->
                    HomeWatchCard(item = item, subtitle = item.year.takeIf { it > 0 }?.toString().orEmpty(), onClick = { onDetails(item) })
                }
            }
        }
        // Shown when logged out, or when logged in with both lists empty.
        if (multiFeed == null && (!state.loggedIn || (resume.isEmpty() && recentLibrary.isEmpty()))) {
            Text(if (state.loggedIn) "暂无观影记录或更新" else "登录影音服务后显示继续观看和最近更新", color = HDSkyMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Draws one 16:9 thumbnail card with its artwork or backdrop, overlaid title, optional subtitle,
 * badge and progress bar, and runs onClick when tapped.
 */
@Composable
fun HomeWatchCard(
    item: EmbyMediaItem,
    subtitle: String,
    progress: Float? = null,
    artwork: (@Composable (Modifier) -> Unit)? = null,
    sourceLabel: String = "",
    onClick: () -> Unit
) {
    // A 172 dp width at 16:9 gives a height of about 97 dp. Clipping before clickable keeps the
    // ripple inside the rounded corners.
    Box(
        modifier = Modifier
            .width(172.dp)
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
    ) {
        // A caller-supplied artwork slot replaces the default backdrop, and both fill the box.
        if (artwork == null) {
            EmbyBackdropImage(item, Modifier.matchParentSize())
        } else {
            artwork(Modifier.matchParentSize())
        }
        // The gradient darkens toward the bottom so the white text stays readable over any image.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.86f))))
                .padding(start = 8.dp, end = 8.dp, top = 14.dp, bottom = 8.dp)
        ) {
            // The suffix appears only for items whose type is Episode (case-insensitive) with a
            // positive indexNumber; season 2 episode 5 gives " · 第2季第5集".
            val episodeInfo = if (item.indexNumber > 0 && item.type.equals("Episode", ignoreCase = true)) {
                " · 第${item.parentIndexNumber}季第${item.indexNumber}集"
            } else ""
            val seriesName = item.seriesName.takeIf { it.isNotBlank() } ?: item.name
            // The episode's own name is appended only when an episode suffix exists and the name
            // differs from the series name.
            val itemName = if (episodeInfo.isNotBlank() && item.name != item.seriesName) " · ${item.name}" else ""
            Text(seriesName + episodeInfo + itemName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.White, fontSize = 11.sp)
        }
        // The outer padding offsets the badge from the corner, and the inner padding spaces the
        // text inside its dark background.
        if (sourceLabel.isNotBlank()) {
            Text(
                sourceLabel,
                color = Color.White,
                fontSize = 10.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            )
        }
        // Drawn last, so the bar sits on top of the gradient along the bottom edge.
        if (progress != null) {
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(3.dp),
                color = HDSkyCyan
            )
        }
    }
}

/**
 * Emits a bold "label·最近更新" header, then a horizontally spaced LazyRow whose items come from the
 * caller's LazyListScope block.
 */
@Composable
fun RecentServerShelf(label: String, content: LazyListScope.() -> Unit) {
    Text("$label·最近更新", color = HDSkyText, fontWeight = FontWeight.Bold)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), content = content)
}
