/*
 * Shows the Emby video library as a lazy list section with a fixed title, subtitle, play icon and
 * action label. Tapping the action calls onOpenVideo.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
internal fun LazyItemScope.MediaRoomHomeVideoLibraryItem(
    videoRecent: List<EmbyMediaItem>,
    videoUpdated: List<EmbyMediaItem>,
    onOpenVideo: () -> Unit,
) {
    MediaRoomLibrarySection(
        title = "Emby 影视库",
        subtitle = "最近播放与最近更新",
        icon = { Icon(Icons.Filled.PlayArrow, contentDescription = null) },
        actionLabel = "进入观影",
        onOpen = onOpenVideo,
    ) {
        // Only the two lists are passed on. The music section also passes a play callback to its
        // rows.
        MediaRoomHomePreviewRows(videoRecent = videoRecent, videoUpdated = videoUpdated)
    }
}
