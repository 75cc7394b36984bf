/*
 * Renders one continue-watching entry as a fixed-width landscape card: a backdrop with a centred
 * play button and a progress bar, then a time label with an overflow menu, then the title. The
 * card keeps no data of its own beyond whether the menu is open. Every user action is handed back
 * to the caller through one of the four callbacks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.continueWatchingTitle
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.liquidGlass
import de.brasatra.hdsky.ui.rememberAppDarkMode

/**
 * Tapping the card, tapping the play button or picking the first menu item all lead to onClick.
 * The other three callbacks are reachable only through the menu.
 */
@Composable
fun RecentLandscapeCard(
  entry: EmbyHistoryEntry,
  onClick: () -> Unit,
  onDetails: () -> Unit,
  onRestart: () -> Unit,
  onRemove: () -> Unit,
) {
  // Local open/closed flag for the dropdown, kept across recompositions. It starts closed each
  // time the card enters composition.
  var menu by remember { mutableStateOf(false) }

  Column(
    modifier =
      Modifier
        .width(220.dp)
        .clip(RoundedCornerShape(14.dp))
        .clickable { onClick() },
  ) {
    // The backdrop, play button and progress bar are stacked in one Box so the button and bar draw
    // over the image.
    Box(contentAlignment = Alignment.TopStart) {
      EmbyBackdropImage(
        item = entry.item,
        modifier = Modifier.fillMaxWidth().aspectRatio(1.78f),
      )
      // This button carries its own clickable, so a tap on it is handled here rather than by the
      // card's outer clickable, though both run onClick.
      Box(
        modifier =
          Modifier
            .align(Alignment.Center)
            .size(48.dp)
            .liquidGlass(
              dark = rememberAppDarkMode(),
              radius = 24.dp,
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          imageVector = Icons.Filled.PlayArrow,
          contentDescription = "继续播放",
          tint = HDSkyText,
          modifier = Modifier.size(26.dp),
        )
      }
      // Skips the bar when the duration is zero or unknown, which avoids dividing by zero. With a
      // 30-minute position on a 90-minute item the bar fills 1_800_000 / 5_400_000, about 0.33.
      // The clamp caps an overrun position at 1.
      if (entry.durationMs > 0) {
        LinearProgressIndicator(
          progress = (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f),
          modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
          color = HDSkyCyan,
          trackColor = HDSkyBackground.copy(alpha = 0.8f),
        )
      }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
      // Integer division truncates to whole minutes. With 30 seconds left (5_400_000 - 5_370_000)
      // the result is 0, which coerceAtLeast lifts to 1. Once the position reaches or passes the
      // duration, the label switches to showing the minutes watched, for example 7_200_000 gives
      // 120.
      val progressLabel =
        if (entry.durationMs > entry.positionMs) {
          "剩余 ${((entry.durationMs - entry.positionMs) / 60_000).coerceAtLeast(1)} 分钟"
        } else {
          "已观看 ${entry.positionMs / 60_000} 分钟"
        }
      Text(
        text = progressLabel,
        color = HDSkyMuted,
        fontSize = 11.sp,
        modifier = Modifier.weight(1f),
      )
      // The menu shares this Box with its button so the dropdown opens anchored at the button.
      Box(contentAlignment = Alignment.TopStart) {
        IconButton(
          onClick = { menu = true },
          content = {
            Icon(
              imageVector = Icons.Filled.Menu,
              contentDescription = "更多",
              tint = HDSkyText,
              modifier = Modifier.size(14.dp),
            )
          },
        )
        DropdownMenu(
          expanded = menu,
          onDismissRequest = { menu = false },
        ) {
          // Each item closes the menu before running its action, so the menu is already dismissed
          // when the callback starts.
          listOf(
            "继续播放" to onClick,
            "从头播放" to onRestart,
            "查看详情" to onDetails,
            "从继续观看移除" to onRemove,
          ).forEach { (label, action) ->
            DropdownMenuItem(
              text = { Text(label) },
              onClick = {
                menu = false
                action()
              },
            )
          }
        }
      }
    }
    // The title text comes from continueWatchingTitle and is capped at two lines with an ellipsis.
    Text(
      text = continueWatchingTitle(entry.item),
      color = HDSkyText,
      fontSize = 12.sp,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.padding(start = 6.dp, top = 5.dp),
    )
  }

}
