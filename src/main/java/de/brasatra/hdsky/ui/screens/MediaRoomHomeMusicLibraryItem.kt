/*
 * Shows the Emby music library as a lazy list section with a fixed Chinese title, subtitle, play
 * icon and action label. Its body is the music preview rows.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

@Composable
internal fun LazyItemScope.MediaRoomHomeMusicLibraryItem(
    musicState: EmbyMusicUiState,
    onOpenMusic: () -> Unit,
    onPlayMusic: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
) {
    // Tapping the action runs onOpenMusic. The trailing lambda is the section's content slot.
    MediaRoomLibrarySection(
        title = "Emby 音乐库",
        subtitle = "独立线路 · 最近听歌与音乐更新",
        icon = { Icon(Icons.Filled.PlayArrow, contentDescription = null) },
        actionLabel = "进入音乐",
        onOpen = onOpenMusic,
    ) {
        // onPlayMusic is passed on unchanged, so playback is handled by whoever supplies it to
        // this item.
        MediaRoomHomeMusicPreviewRows(musicState = musicState, onPlayMusic = onPlayMusic)
    }
}
