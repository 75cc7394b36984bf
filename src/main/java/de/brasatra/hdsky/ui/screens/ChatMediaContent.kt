/*
 * Renders a chat message's media attachment in Compose. The message text is parsed into a media
 * descriptor, raw bytes are fetched through the repository in a coroutine, and Coil decodes them
 * into a thumbnail that opens a larger preview dialog on tap. Every composable uses a shared
 * ImageLoader with a 64 MiB memory cache. Each request uses the repository's key as its
 * memory-cache key.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import de.brasatra.hdsky.model.parseChatMedia
import de.brasatra.hdsky.ui.ChatMediaRepository
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import java.util.concurrent.CancellationException

@Composable
@OptIn(ExperimentalFoundationApi::class)
fun ChatMediaContent(
    text: String,
    reply: Boolean = false,
    onLongClick: () -> Unit = {},
) {
    // If the text is not media, nothing is drawn. The parse runs again only when the text changes.
    val media = remember(text) { parseChatMedia(text) } ?: return
    val context = LocalContext.current
    val repository = remember(context) { ChatMediaRepository.get(context) }
    val imageLoader = remember(context) { chatMediaImageLoader(context) }
    // These three states are keyed by media, so a new attachment resets bytes, error and preview
    // instead of showing the old ones.
    var bytes by remember(media) { mutableStateOf<ByteArray?>(null) }
    var error by remember(media) { mutableStateOf("") }
    var preview by remember(media) { mutableStateOf(false) }

    // Cancellation is rethrown so that leaving composition, or a media change, stops the load
    // without showing an error.
    LaunchedEffect(media) {
        try {
            bytes = repository.bytes(media)
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            // An exception without a message falls back to a fixed load-failure text.
            error = exception.message ?: "素材加载失败"
        }
    }

    // Reply quotes get a 48×36 dp box with no click handling. Full messages get 120×90 dp. A tap
    // opens the preview only once bytes exist, while a long press always goes to the caller.
    Box(
        modifier = Modifier
            .size(width = if (reply) 48.dp else 120.dp, height = if (reply) 36.dp else 90.dp)
            .then(
                if (!reply) Modifier.combinedClickable(
                    onClick = { if (bytes != null) preview = true },
                    onLongClick = onLongClick,
                ) else Modifier,
            ),
    ) {
        bytes?.let { data ->
            AsyncImage(
                model = chatMediaRequest(context, data, repository.key(media)),
                contentDescription = if (media.uploaded) "聊天图片" else "贴纸或 GIF",
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onError = { error = "素材无法解码" },
            )
        }
        // While bytes are null this shows the loading placeholder. After a fetch or decode failure
        // it shows the error text, which can sit over the image slot.
        if (bytes == null || error.isNotBlank()) {
            Text(error.ifBlank { "加载中…" }, color = HDSkyMuted, fontSize = 10.sp)
        }
    }

    if (preview) {
        Dialog(onDismissRequest = { preview = false }) {
            Surface(color = HDSkyPanel) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    bytes?.let { data ->
                        AsyncImage(
                            model = chatMediaRequest(context, data, repository.key(media)),
                            contentDescription = "图片预览",
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 500.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    TextButton(onClick = { preview = false }) { Text("关闭") }
                }
            }
        }
    }
}

private var sharedMediaLoader: ImageLoader? = null

/**
 * The first read skips the lock. The second check inside the lock stops two threads from each
 * building a loader.
 */
fun chatMediaImageLoader(context: Context): ImageLoader =
    sharedMediaLoader ?: synchronized(ChatMediaRepository::class.java) {
        sharedMediaLoader ?: ImageLoader.Builder(context.applicationContext)
            .memoryCache {
                MemoryCache.Builder(context.applicationContext)
                    .maxSizeBytes(64 * 1024 * 1024)
                    .build()
            }
            .components {
                // ImageDecoderDecoder requires API 28 (P). Older devices fall back to GifDecoder
                // for animated images.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
            .also { sharedMediaLoader = it }
    }

fun chatMediaRequest(
    context: Context,
    bytes: ByteArray,
    key: String,
): ImageRequest {
    // Detects a GIF from its first three bytes, "GIF". Arrays shorter than three bytes count as
    // non-GIF.
    val isGif = bytes.size >= 3 &&
        bytes[0] == 'G'.code.toByte() &&
        bytes[1] == 'I'.code.toByte() &&
        bytes[2] == 'F'.code.toByte()
    // Disk caching is disabled and the data is the in-memory byte array. The requested size is 256
    // px for a GIF and 1280 px for anything else.
    return ImageRequest.Builder(context)
        .data(bytes)
        .memoryCacheKey(key)
        .diskCachePolicy(CachePolicy.DISABLED)
        .size(if (isGif) 256 else 1280)
        .allowHardware(false)
        .build()
}
