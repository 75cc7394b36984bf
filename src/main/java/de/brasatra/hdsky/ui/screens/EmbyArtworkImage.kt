/*
 * Shows artwork for an Emby media item inside a panel-colored box and prefers a wide landscape
 * image. It builds a key from the item's artwork candidates and poster, asks EmbyLoadedArtwork for
 * a bitmap already selected under that key, and otherwise loads the candidates in order through
 * the shared Coil loader. Loading stops at the first landscape image or the previously selected
 * URL, and other images are kept as a fallback. If nothing loads, it sets allowFallback, which
 * changes the item returned by rememberSharedMediaItem, and EmbyFallbackPoster shows until a
 * bitmap exists.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest
import coil.request.SuccessResult
import de.brasatra.hdsky.data.artworkCandidates
import de.brasatra.hdsky.data.isHeroLandscape
import de.brasatra.hdsky.data.EmbyLoadedArtwork
import de.brasatra.hdsky.data.HDSkyImageCache
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyPanel
import kotlinx.coroutines.CancellationException

@Composable
internal fun EmbyArtworkImage(
    item: EmbyMediaItem,
    modifier: Modifier,
    onLoaded: ((Bitmap) -> Unit)? = null
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Resets to false whenever the item's id, artwork URLs or poster URL change, and is set to
    // true only after every candidate has failed.
    var allowFallback by remember(item.id, item.artworkUrls, item.posterUrl) { mutableStateOf(false) }
    val currentItem = rememberSharedMediaItem(item, allowFallback)
    val primaryUrls = artworkCandidates(currentItem)
    val watchArtworkAllowed = LocalWatchArtworkAllowed.current
    // Candidate URLs and the poster are joined with newlines, so ["a","b"] with poster "p" gives
    // "a\nb\np".
    val loadedKey = remember(primaryUrls, currentItem.posterUrl) {
        (primaryUrls + currentItem.posterUrl).joinToString("\n")
    }
    val immediateArtwork = remember(loadedKey) {
        EmbyLoadedArtwork.selected(loadedKey)?.let { EmbyLoadedArtwork.bitmap(appContext, it, fullSize = true) }
    }
    // Holds the finished result for this key, so a change of watchArtworkAllowed does not start
    // the download again.
    val retainedArtwork = remember(loadedKey) { mutableStateOf(immediateArtwork) }
    val bitmap by produceState<Bitmap?>(immediateArtwork, loadedKey, watchArtworkAllowed) {
        // An image that is already retained is shown even when watch artwork is not allowed.
        if (retainedArtwork.value != null) {
            value = retainedArtwork.value
            return@produceState
        }
        if (!watchArtworkAllowed) {
            value = null
            return@produceState
        }
        // Clears the previous image while the candidates load.
        value = null
        val previouslyLoaded = EmbyLoadedArtwork.selected(loadedKey)
        // The previous selection is tried first, and blanks and duplicates are dropped so no URL
        // is fetched twice.
        val candidates = (listOfNotNull(previouslyLoaded) + primaryUrls + currentItem.posterUrl)
            .filter { it.isNotBlank() }
            .distinct()
        var fallbackBitmap: Bitmap? = null
        var fallbackUrl: String? = null
        for (url in candidates) {
            try {
                val loader = HDSkyImageCache.loader(appContext)
                // The image is decoded at 640x360, and allowHardware(false) makes it a software
                // bitmap.
                val request = ImageRequest.Builder(appContext)
                    .data(url)
                    .size(640, 360)
                    .allowHardware(false)
                    .memoryCacheKey(EmbyLoadedArtwork.key(url, fullSize = true))
                    .build()
                val result = loader.execute(request) as? SuccessResult
                val loaded = (result?.drawable as? BitmapDrawable)?.bitmap
                if (loaded != null) {
                    // The previously chosen URL or any landscape image is taken at once;
                    // other images are only kept as a fallback.
                    val fitsWideHero = isHeroLandscape(loaded.width, loaded.height)
                    when {
                        fitsWideHero || url == previouslyLoaded -> {
                            value = loaded
                            EmbyLoadedArtwork.loaded(loadedKey, url)
                            break
                        }
                        // The poster replaces an earlier fallback, so with [portraitA, poster] the
                        // poster is the one kept.
                        fallbackBitmap == null || url == currentItem.posterUrl -> {
                            // The first non-landscape image, or the poster, becomes the fallback.
                            fallbackBitmap = loaded
                            fallbackUrl = url
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving the composition stops
                // the loop, while other errors only skip the candidate.
                throw error
            } catch (_: Exception) {
                // Try the next candidate.
            }
        }
        // Recording the fallback URL makes it previouslyLoaded next time, so that URL is accepted
        // at once.
        if (value == null) {
            value = fallbackBitmap
            fallbackUrl?.let { EmbyLoadedArtwork.loaded(loadedKey, it) }
        }
        // Changes the shared item and with it the key, which starts the loading again.
        if (value == null) allowFallback = true
        retainedArtwork.value = value
    }
    // Runs again only when a different bitmap arrives.
    LaunchedEffect(bitmap) { bitmap?.let { onLoaded?.invoke(it) } }
    Box(modifier = modifier.background(HDSkyPanel), contentAlignment = Alignment.TopStart) {
        if (bitmap == null) EmbyFallbackPoster(item.type, Modifier.matchParentSize())
        // Landscape images are cropped to fill the box, and others are fitted whole over the panel
        // background.
        bitmap?.let { loadedBitmap ->
            Image(
                bitmap = loadedBitmap.asImageBitmap(),
                contentDescription = item.name,
                modifier = Modifier.matchParentSize(),
                contentScale = if (isHeroLandscape(loadedBitmap.width, loadedBitmap.height)) ContentScale.Crop else ContentScale.Fit
            )
        }
    }
}
