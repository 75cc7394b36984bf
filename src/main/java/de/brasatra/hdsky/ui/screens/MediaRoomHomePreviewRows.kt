/*
 * Renders the two video preview rows, recent plays then recent updates, each with its own
 * empty-state message.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
internal fun MediaRoomHomePreviewRows(
    videoRecent: List<EmbyMediaItem>,
    videoUpdated: List<EmbyMediaItem>,
) {
    // The trailing flag and play callback used by the music rows are left out here.
    MediaRoomPreviewRow("最近播放", videoRecent, "还没有最近播放记录")
    MediaRoomPreviewRow("最近更新", videoUpdated, "暂时没有影视更新")
}
