/*
 * Player control buttons in Compose, most with a dropdown for source, speed, chapter, sleep timer
 * and episode choices. Every button reads one shared PlayerMenu value and reports changes through
 * onMenuChange. A dropdown is expanded only while that value equals its own constant, so opening
 * one menu closes any other, and dismissing sets the value to null. Picking an item only calls
 * onSelect, and closing the menu afterwards is left to the caller. Items that match the current
 * state are shown disabled.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.orderedMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText
import kotlin.math.abs

@Composable
fun SourceMenuButton(
    source: EmbyPlaybackSource,
    menu: PlayerMenu?,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (EmbyPlaybackVariant) -> Unit
) {
    // With zero or one variant nothing is composed, so no button appears at all.
    if (source.variants.size <= 1) return
    Box(contentAlignment = Alignment.TopStart) {
        // Pressing while SOURCE is open sets null, and pressing otherwise replaces whatever menu
        // was open with SOURCE.
        PlayerTextButton("片源") { onMenuChange(if (menu == PlayerMenu.SOURCE) null else PlayerMenu.SOURCE) }
        DropdownMenu(
            expanded = menu == PlayerMenu.SOURCE,
            onDismissRequest = { onMenuChange(null) }
        ) {
            // Variants are ordered by orderedMediaVersions using each name as the key. The check
            // below disables an entry only when the source id, method and URL all match. The URL
            // is compared with originUrl, or with url when originUrl is blank.
            source.variants.orderedMediaVersions { it.name }.forEach { variant ->
                DropdownMenuItem(
                    text = { Text(variant.name) },
                    onClick = { onSelect(variant) },
                    // The variant that is currently playing cannot be picked again
                    enabled = variant.mediaSourceId != source.mediaSourceId ||
                        variant.method != source.method ||
                        variant.url != source.originUrl.ifBlank { source.url }
                )
            }
        }
    }
}

/**
 * Only toggles target in the shared value and draws no dropdown, so whatever target opens has to
 * be rendered by a caller that reads menu.
 */
@Composable
fun TrackPanelButton(
    label: String,
    target: PlayerMenu,
    menu: PlayerMenu?,
    onMenuChange: (PlayerMenu?) -> Unit
) {
    // A second press on the same button closes it by passing null.
    PlayerTextButton(label) { onMenuChange(if (menu == target) null else target) }
}

@Composable
fun SpeedMenuButton(
    menu: PlayerMenu?,
    currentSpeed: Float,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Float) -> Unit
) {
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("倍速") { onMenuChange(if (menu == PlayerMenu.SPEED) null else PlayerMenu.SPEED) }
        DropdownMenu(
            expanded = menu == PlayerMenu.SPEED,
            onDismissRequest = { onMenuChange(null) }
        ) {
            // Equality is an exact Float comparison, so a currentSpeed of 1.0f disables the item
            // labelled "1.0x", while a speed of 1.1f leaves all six enabled.
            listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                DropdownMenuItem(
                    text = { Text("${speed}x") },
                    onClick = { onSelect(speed) },
                    enabled = speed != currentSpeed
                )
            }
        }
    }
}

@Composable
fun ChapterMenuButton(
    markers: List<EmbyPlaybackMarker>,
    positionMs: Long,
    menu: PlayerMenu?,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Long) -> Unit
) {
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("章节") { onMenuChange(if (menu == PlayerMenu.CHAPTER) null else PlayerMenu.CHAPTER) }
        DropdownMenu(expanded = menu == PlayerMenu.CHAPTER, onDismissRequest = { onMenuChange(null) }) {
            // An empty list still opens the menu, showing one disabled placeholder item.
            if (markers.isEmpty()) {
                DropdownMenuItem(text = { Text("暂无章节") }, onClick = { onMenuChange(null) }, enabled = false)
            }
            // Markers are sorted by start time on every composition. With positionMs 61_500, a
            // marker at 61_000 differs by 500 and is disabled, while one at 60_000 differs by
            // 1_500 and stays enabled.
            markers.sortedBy { it.startMs }.forEach { marker ->
                DropdownMenuItem(
                    text = { Text(marker.name) },
                    onClick = { onSelect(marker.startMs) },
                    // Chapters within a second of the current position count as the current one
                    enabled = abs(marker.startMs - positionMs) > 1_000L
                )
            }
        }
    }
}

@Composable
fun SleepMenuButton(
    menu: PlayerMenu?,
    selectedMinutes: Int,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Int) -> Unit
) {
    // Zero means no timer, so the plain label is shown; for 30 the label gains the suffix "30m".
    val label = if (selectedMinutes > 0) "定时 ${selectedMinutes}m" else "定时"
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton(label) { onMenuChange(if (menu == PlayerMenu.SLEEP) null else PlayerMenu.SLEEP) }
        DropdownMenu(expanded = menu == PlayerMenu.SLEEP, onDismissRequest = { onMenuChange(null) }) {
            // Each pair holds minutes and a display text, and 0 is the entry that turns the timer
            // off. If selectedMinutes is not in this list, for example 45, all five entries stay
            // enabled.
            listOf(0 to "关闭", 15 to "15 分钟", 30 to "30 分钟", 60 to "60 分钟", 90 to "90 分钟").forEach { (minutes, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onSelect(minutes) },
                    enabled = minutes != selectedMinutes
                )
            }
        }
    }
}

@Composable
fun EpisodeMenuButton(
    seasons: List<EmbySeason>,
    selectedEpisodeId: String,
    menu: PlayerMenu?,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (EmbyMediaItem) -> Unit
) {
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("选集") { onMenuChange(if (menu == PlayerMenu.EPISODE) null else PlayerMenu.EPISODE) }
        DropdownMenu(
            expanded = menu == PlayerMenu.EPISODE,
            onDismissRequest = { onMenuChange(null) }
        ) {
            // The width and height bounds with vertical scrolling keep a long episode list inside
            // the dropdown rather than growing it past 360dp.
            Column(
                modifier = Modifier
                    .widthIn(min = 250.dp, max = 380.dp)
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Seasons without episodes get no header. If none remain, one disabled placeholder
                // is shown instead.
                val visibleSeasons = seasons.filter { it.episodes.isNotEmpty() }
                if (visibleSeasons.isEmpty()) {
                    DropdownMenuItem(text = { Text("暂无分集") }, onClick = { onMenuChange(null) }, enabled = false)
                }
                visibleSeasons.forEach { season ->
                    Text(
                        season.name.ifBlank { "第 ${season.indexNumber} 季" },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = HDSkyCyan,
                        fontSize = 12.sp
                    )
                    // The id check runs over every season, so an id matching selectedEpisodeId in
                    // two seasons disables both entries.
                    season.episodes.forEach { episode ->
                        DropdownMenuItem(
                            text = { Text(episode.name) },
                            onClick = { onSelect(episode) },
                            enabled = episode.id != selectedEpisodeId
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun PlayerTextButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = HDSkyText, fontSize = 12.sp)
    }
}
