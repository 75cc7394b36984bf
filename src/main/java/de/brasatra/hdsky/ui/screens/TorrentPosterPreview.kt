/*
 * Shows a torrent's poster thumbnail and, below it, an optional promotion label. A tap or
 * long-press opens a dialog with a larger copy of the poster. The thumbnail works through a list
 * of candidate URLs from HDSkyPosterImages, moving to the next one after each load error. When the
 * list runs out, or the poster URL is blank, it shows an empty placeholder. The dialog keeps its
 * own failure flag and uses only the first candidate.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import de.brasatra.hdsky.data.HDSkyPosterImages
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.readableGold

/**
 * The opt-in is required because combinedClickable is experimental Foundation API. The default
 * size is 72 by 104 dp.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun TorrentPoster(
    torrent: SiteTorrent,
    width: Dp = 72.dp,
    height: Dp = 104.dp,
) {
    val context = LocalContext.current
    // Keyed on posterUrl, so the candidate list is rebuilt only when the URL changes.
    val fallbackUrls = remember(torrent.posterUrl) { HDSkyPosterImages.candidates(torrent.posterUrl) }
    // Shares the posterUrl key with loadFailed, so both reset together when this slot shows a
    // different poster, and loading starts again from the first candidate.
    var posterIndex by remember(torrent.posterUrl) { mutableStateOf(0) }
    var loadFailed by remember(torrent.posterUrl) { mutableStateOf(false) }
    // Keyed on the torrent id, so an open preview is dropped if this slot is reused for another
    // torrent.
    var showPreview by remember(torrent.id) { mutableStateOf(false) }
    Column {
        // Tap and long-press both open the same preview.
        Box(
            modifier = Modifier.combinedClickable(
                onClick = { showPreview = true },
                onLongClick = { showPreview = true },
            ),
        ) {
            // The placeholder is an empty bordered surface the same size as the image, so the
            // layout does not shift when loading fails.
            if (torrent.posterUrl.isBlank() || loadFailed) {
                Surface(
                    modifier = Modifier.size(width, height),
                    shape = RoundedCornerShape(12.dp),
                    color = HDSkyPanelSoft,
                    border = BorderStroke(1.dp, HDSkyLine),
                ) {

                }
            } else {
                // Changing posterIndex changes the model, which makes AsyncImage request the next
                // URL. With three candidates, the first two errors move the index from 0 to 1 and
                // then to 2. The third error finds 2 equal to lastIndex and sets loadFailed.
                AsyncImage(
                    model = HDSkyPosterImages.request(context, torrent.posterUrl, fallbackUrls[posterIndex]),
                    contentDescription = torrent.subtitle.ifBlank { torrent.title },
                    imageLoader = HDSkyPosterImages.imageLoader(context),
                    modifier = Modifier
                        .size(width, height)
                        .clip(RoundedCornerShape(12.dp)),
                    onError = {
                        // Try the next candidate URL before giving up.
                        if (posterIndex < fallbackUrls.lastIndex) {
                            posterIndex += 1
                        } else {
                            loadFailed = true
                        }
                    },
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The label is held to the poster's width and wraps to at most two lines.
        if (!torrent.promotion.isBlank()) {
            Text(
                torrent.promotion,
                color = readableGold(),
                fontSize = 11.sp,
                maxLines = 2,
                modifier = Modifier.width(width).padding(top = 4.dp),
            )
        }
    }
    // The dialog is composed only while the flag is set. Dismissing it clears the flag.
    if (showPreview) {
        TorrentPosterPreview(torrent = torrent, onDismiss = { showPreview = false })
    }
}

/**
 * There is no fallback chain here. Any load error switches straight to the message text.
 */
@Composable
private fun TorrentPosterPreview(torrent: SiteTorrent, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = HDSkyPanel,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    torrent.subtitle.ifBlank { torrent.title },
                    color = HDSkyText,
                    maxLines = 2,
                )
                val context = LocalContext.current
                // This flag is separate from the thumbnail's. The preview therefore tries the
                // first candidate again even after the thumbnail has given up.
                var loadFailed by remember(torrent.posterUrl) { mutableStateOf(false) }
                if (torrent.posterUrl.isBlank() || loadFailed) {
                    Text("暂时无法取得海报", color = HDSkyMuted, modifier = Modifier.padding(32.dp))
                } else {
                    // Fit shows the whole poster inside a 2:3 box that is capped at 480 dp tall.
                    AsyncImage(
                        model = HDSkyPosterImages.request(
                            context,
                            torrent.posterUrl,
                            HDSkyPosterImages.candidates(torrent.posterUrl).first(),
                        ),
                        contentDescription = "资源海报大图",
                        imageLoader = HDSkyPosterImages.imageLoader(context),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 480.dp)
                            .aspectRatio(2f / 3f),
                        onError = { loadFailed = true },
                        contentScale = ContentScale.Fit,
                    )
                }
                // The button uses the same onDismiss as a back press or an outside tap.
                TextButton(onClick = onDismiss) {
                    Text("关闭", color = HDSkyMuted)
                }
            }
        }
    }
}
