/*
 * Renders Emby media items as clickable cards for home rows and grids: a landscape favorite card,
 * a poster card, and a landscape card with a play icon. Each card passes the item through
 * rememberSharedMediaItem for its title, but reads year, type, series name and episode number from
 * the raw item. Posters load through EmbyPosterImage, which shows a fallback poster until Coil
 * reports success. It starts network loads only while LocalWatchArtworkAllowed is true or the
 * artwork is already known to EmbyLoadedArtwork, and records each success there. Backdrops go
 * through EmbyArtworkImage.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import de.brasatra.hdsky.data.EmbyLoadedArtwork
import de.brasatra.hdsky.data.HDSkyImageCache
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Fixed 220dp wide card with a 16:9 backdrop and two text lines. The title is the series name when
 * it is non-blank, otherwise the shared display name. For an episode with indexNumber 3 the second
 * line reads "第 3 集 · " followed by the raw name; a null or 0 index leaves just the raw name. For
 * anything else it joins a positive year with a kind label, e.g. a 2021 Series gives "2021 · 剧集".
 * A movie without a year gives only "电影".
 */
@Composable
fun FavoriteLandscapeCard(
    item: EmbyMediaItem,
    onClick: () -> Unit
) {
    // Taken from the raw item rather than displayItem, so the episode line always uses the item's
    // own name.
    val originalName = item.name
    val displayItem = rememberSharedMediaItem(item)
    val primary = item.seriesName?.takeIf { it.isNotBlank() } ?: displayItem.name
    val secondary = if (item.type.equals("Episode", ignoreCase = true)) {
        val episode = item.indexNumber?.takeIf { it > 0 }
        if (episode != null) "第 $episode 集 · $originalName" else originalName
    } else {
        listOfNotNull(
            item.year?.takeIf { it > 0 }?.toString(),
            if (item.type.equals("Series", ignoreCase = true)) "剧集" else "电影"
        ).joinToString(" · ")
    }
    Column(
        modifier = Modifier.width(220.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
    ) {
        EmbyBackdropImage(item, Modifier.fillMaxWidth().aspectRatio(1.78f))
        Text(
            primary,
            color = HDSkyText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 6.dp, top = 5.dp)
        )
        Text(
            secondary,
            color = HDSkyMuted,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}

/**
 * Poster card sized by the grid cell or the remembered poster width. A caller-supplied artwork
 * slot replaces EmbyPosterImage and receives the same full-width 0.68 aspect modifier.
 */
@Composable
fun PosterMediaCard(
    item: EmbyMediaItem,
    onClick: () -> Unit,
    grid: Boolean = false,
    artwork: (@Composable (Modifier) -> Unit)? = null
) {
    val displayItem = rememberSharedMediaItem(item)
    // Grid cells stretch to the cell width; rows use the user's poster width.
    val modifier = if (grid) Modifier.fillMaxWidth() else Modifier.width(rememberPosterWidth())
    Column(modifier = modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        val posterModifier = Modifier.fillMaxWidth().aspectRatio(0.68f)
        if (artwork == null) {
            EmbyPosterImage(item, posterModifier)
        } else {
            artwork(posterModifier)
        }
        Text(
            displayItem.name,
            color = HDSkyText,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 6.dp, top = 5.dp)
        )
        // A null, zero or negative year shows a dash instead of a number.
        Text(
            item.year?.takeIf { it > 0 }?.toString() ?: "—",
            color = HDSkyMuted,
            fontSize = 10.sp,
            maxLines = 1,
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}

/**
 * Fixed 220dp landscape card whose backdrop has a 34dp play icon centred over it, with a
 * single-line title below.
 */
@Composable
fun LandscapeMediaCard(item: EmbyMediaItem, onClick: () -> Unit) {
    val displayItem = rememberSharedMediaItem(item)
    Column(
        modifier = Modifier.width(220.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            EmbyBackdropImage(item, Modifier.fillMaxWidth().aspectRatio(1.78f))
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "播放",
                tint = HDSkyText,
                modifier = Modifier.align(Alignment.Center).size(34.dp)
            )
        }
        Text(
            displayItem.name,
            color = HDSkyText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 6.dp, top = 5.dp)
        )
    }
}

@Composable
fun EmbyPosterImage(item: EmbyMediaItem, modifier: Modifier) {
    // Keyed on both id and URL, so a new item or poster URL clears an earlier failure. The flag is
    // passed to rememberSharedMediaItem, so an error can change the resolved displayItem.
    var missing by remember(item.id, item.posterUrl) { mutableStateOf(false) }
    val displayItem = rememberSharedMediaItem(item, missing)
    Box(
        modifier = modifier.clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        val context = LocalContext.current
        val appContext = context.applicationContext
        val artworkKey = EmbyLoadedArtwork.key(displayItem.posterUrl, false)
        // Starts true when EmbyLoadedArtwork already returns a bitmap for this URL, so cached
        // posters skip the fallback. It resets whenever the poster URL changes.
        var loaded by remember(displayItem.posterUrl) {
            mutableStateOf(
                EmbyLoadedArtwork.bitmap(appContext, displayItem.posterUrl, false) != null
            )
        }
        val artworkBudgetOpen = LocalWatchArtworkAllowed.current
        // The fallback is drawn first, beneath the AsyncImage, and stays until a load succeeds.
        if (!loaded) EmbyFallbackPoster(item.type, Modifier.matchParentSize())
        // Only start a load when allowed, or when the artwork is already known to be available.
        if (displayItem.posterUrl.isNotBlank() &&
            (artworkBudgetOpen || loaded || EmbyLoadedArtwork.selected(artworkKey) != null)
        ) {
            val artworkLoader = remember(appContext) {
                HDSkyImageCache.loader(appContext)
            }
            // Requests are decoded at 320x480 with crossfade off. The memory cache entry uses the
            // same key that EmbyLoadedArtwork uses for this URL.
            val request = remember(displayItem.posterUrl, appContext) {
                ImageRequest.Builder(appContext)
                    .data(displayItem.posterUrl)
                    .size(320, 480)
                    .memoryCacheKey(artworkKey)
                    .crossfade(false)
                    .build()
            }
            // Success marks the poster as loaded and registers the URL with EmbyLoadedArtwork. An
            // error brings the fallback back and sets missing, which recomposes with the failure
            // flag.
            AsyncImage(
                model = request,
                imageLoader = artworkLoader,
                contentDescription = displayItem.name,
                contentScale = ContentScale.Crop,
                onSuccess = {
                    loaded = true
                    EmbyLoadedArtwork.loaded(artworkKey, displayItem.posterUrl)
                },
                onError = {
                    loaded = false
                    missing = true
                },
                modifier = Modifier.matchParentSize()
            )
        }
        // The season badge is drawn last, so it sits above both the fallback and the loaded
        // poster.
        EmbySeasonBadge(item, Modifier.align(Alignment.TopEnd))
    }
}

/**
 * Backdrop loading is delegated entirely to EmbyArtworkImage. The optional onLoaded callback is
 * forwarded unchanged and receives the decoded Bitmap.
 */
@Composable
fun EmbyBackdropImage(
    item: EmbyMediaItem,
    modifier: Modifier,
    onLoaded: ((Bitmap) -> Unit)? = null
) {
    EmbyArtworkImage(item, modifier, onLoaded)
}
