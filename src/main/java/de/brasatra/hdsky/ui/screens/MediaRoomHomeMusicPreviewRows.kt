/*
 * Renders the music preview rows, recent listening then recent updates, followed by the music
 * error text when there is one.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

@Composable
internal fun MediaRoomHomeMusicPreviewRows(
    musicState: EmbyMusicUiState,
    onPlayMusic: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
) {
    // Both music rows pass true and onPlayMusic, which the video rows leave out.
    MediaRoomPreviewRow("最近听歌", musicState.recentItems, "还没有最近听歌记录", true, onPlayMusic)
    MediaRoomPreviewRow("最近更新", musicState.updatedItems, "暂时没有音乐更新", true, onPlayMusic)
    // The error line appears only while error is non-null, in light red at 11sp.
    musicState.error?.let { error ->
        Text(
            error,
            color = Color(0xFFFF9A9A),
            fontSize = 11.sp,
        )
    }
}
