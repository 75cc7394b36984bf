package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

// Shows a titled row of media items, or an empty message when there are none.
@Composable
private fun MediaRoomPreviewRow(
    title: String,
    items: List<EmbyMediaItem>,
    emptyMessage: String,
    music: Boolean = false,
    onPlayMusic: ((EmbyMediaItem, List<EmbyMediaItem>) -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(text = title, color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.width(7.dp))
            // The count is shown even when it is zero, alongside the empty message below.
            Text(text = "${items.size} 项", color = HDSkyMuted, fontSize = 10.sp)
        }

        if (items.isEmpty()) {
            Text(
                text = emptyMessage,
                color = HDSkyMuted,
                fontSize = 11.sp
            )
        } else {
            LazyRow(
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys must be unique within the row, so two items with the same id would make the
                // lazy row throw. The prefix keeps music and media keys apart.
                items(
                    items,
                    key = { item -> if (music) "music-${item.id}" else "media-${item.id}" }
                ) { item ->
                    if (music) {
                        // The whole row list is passed along with the tapped item. A null
                        // onPlayMusic makes the tap do nothing.
                        MusicPreviewTile(item) { onPlayMusic?.invoke(item, items) }
                    } else {
                        MediaPreviewTile(item)
                    }
                }
            }
        }
    }
}
