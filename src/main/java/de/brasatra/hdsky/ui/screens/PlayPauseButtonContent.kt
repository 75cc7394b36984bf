/*
 * Fills a play/pause button row with an icon and a label, both chosen from whether playback is
 * running.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PlayPauseButtonContent(isPlaying: Boolean) {
        // The icon shows the opposite of the current state: the pause icon while playing.
        // contentDescription is null because the Text next to it names the action.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null
        )
        Text(if (isPlaying) "暂停" else "播放")
    }
