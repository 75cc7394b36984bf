/*
 * Renders one chat notice about a new HDSky torrent as a vertical card: an optional poster, a
 * fixed header, the title, the non-blank detail fields, the promotion and description lines, and a
 * button that opens the torrent's page. Two remembered flags record failures. One hides the poster
 * after a load error, and the other shows a hint after the page could not be opened. The compact
 * flag only shrinks the poster height cap and the title font.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import de.brasatra.hdsky.model.ChatTorrentNotice
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Compact mode caps the poster at 200dp instead of 300dp and draws the title at 12sp instead of
 * 14sp.
 */
@Composable
fun ChatTorrentCard(card: ChatTorrentNotice, compact: Boolean) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Keyed on the URL, so a new poster URL resets the flag and gets a fresh load attempt.
    val posterFailed = remember(card.posterUrl) { mutableStateOf(false) }
    // Keyed on the torrent id, so a failure hint from one torrent does not carry over to another.
    val linkFailed = remember(card.torrentId) { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blank URL or a failed load removes the image entirely rather than leaving an empty
        // placeholder.
        if (card.posterUrl.isNotBlank() && !posterFailed.value) {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(card.posterUrl)
                    .addHeader("Referer", "https://hdsky.me/")
                    .crossfade(true)
                    .build(),
                contentDescription = "${card.title} 海报",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = if (compact) 200.dp else 300.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Fit,
                onError = { posterFailed.value = true }
            )
        }
        Text(
            "📌 HDSky 置顶3新种",
            color = HDSkyCyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            card.title,
            color = HDSkyText,
            fontSize = if (compact) 12.sp else 14.sp
        )
        // Blank fields are dropped so no empty lines appear. If only the quality is blank, two
        // lines follow: category, then size.
        listOf(card.category, card.quality, card.sizeText).filter { it.isNotBlank() }.forEach {
            Text(
                it,
                color = HDSkyMuted,
                fontSize = 12.sp
            )
        }
        // An end time of 0 counts as unknown, so that promotion is treated as still running.
        if (card.promotionText.isNotBlank()) {
            // A known end time that has already passed means the promotion is no longer valid
            val promotionExpired = card.promotionEndsAtMs > 0L && card.promotionEndsAtMs <= System.currentTimeMillis()
            // The expiry check runs only when the card recomposes, so the text does not switch by
            // itself at the moment of expiry.
            Text(
                if (promotionExpired) "发现时的促销已到期，请查看站点最新状态"
                else "${card.promotionText}（发现时，以站点为准）",
                color = HDSkyCyan,
                fontSize = 12.sp
            )
        }
        if (card.description.isNotBlank()) {
            Text(card.description, color = HDSkyMuted, fontSize = 12.sp)
        }
        // runCatching turns any exception from openUri into a failure result. A later successful
        // click sets the flag back to false.
        TextButton(
            onClick = { linkFailed.value = runCatching { uriHandler.openUri(card.detailUrl) }.isFailure },
            content = {
                Text("查看 HDSky 种子", color = Color.White)
            }
        )
        // The hint stays visible until a click succeeds or the card switches to another torrent.
        if (linkFailed.value) {
            Text("无法打开浏览器，请稍后重试", color = HDSkyMuted, fontSize = 12.sp)
        }
    }
}
