package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
private fun RoomVideoCard(item: EmbyMediaItem) {
    Column(
        modifier = Modifier.width(184.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        EmbyBackdropImage(
            item = item,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.78f),
        )
        Text(
            text = item.seriesName?.takeIf { it.isNotBlank() } ?: item.name,
            color = HDSkyText,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 4.dp, top = 5.dp),
        )
        Text(
            text = if (item.type.equals("Episode", true)) {
                // Episodes show their index only when it is above zero; a null or zero index falls
                // back to the fixed label.
                item.indexNumber?.takeIf { it > 0 }?.let { "第 $it 集" } ?: "剧集"
            } else {
                // A null or non-positive year falls back to the fixed label instead of showing
                // "0".
                item.year?.takeIf { it > 0 }?.toString() ?: "影视"
            },
            color = HDSkyMuted,
            fontSize = 10.sp,
            modifier = Modifier.padding(start = 4.dp, top = 1.dp),
        )
    }
}

/**
 * Type matching ignores case; only these three types count as music.
 */
private fun EmbyMediaItem.isMusicItem(): Boolean {
    return type.equals("Audio", true) ||
        type.equals("MusicAlbum", true) ||
        type.equals("MusicArtist", true)
}
