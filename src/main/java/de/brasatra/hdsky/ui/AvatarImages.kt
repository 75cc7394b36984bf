/*
 * Shows user avatars and builds a new avatar from a picked image. The image is first decoded off
 * the main thread at a bounded size by loadAvatarCropSource. avatarCropBitmap then cuts a square
 * chosen by zoom and offsets and scales it to 512 px, and avatarCropPng turns that into PNG bytes.
 * UserAvatar draws either such an image or a letter fallback.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val AVATAR_OUTPUT_PX = 512
private const val AVATAR_SOURCE_MAX_PX = 2048

/**
 * A round avatar from a local file path or a URL; without one, the first letter of [fallbackName]
 * on a tinted disc.
 */
@Composable
fun UserAvatar(
    url: String?,
    modifier: Modifier = Modifier,
    textSize: TextUnit = 16.sp,
    fallbackName: String = "",
) {
    Box(
        modifier = modifier.clip(CircleShape).background(HDSkyPanelSoft),
        contentAlignment = Alignment.Center,
    ) {
        if (url.isNullOrBlank()) {
            Text(
                fallbackName.trim().take(1).ifEmpty { "?" },
                color = HDSkyCyan,
                fontSize = textSize,
                fontWeight = FontWeight.Bold,
            )
        } else {
            // A value starting with "/" is loaded as a local File; any other value goes to Coil as
            // a URL string.
            AsyncImage(
                model = if (url.startsWith("/")) File(url) else url,
                contentDescription = fallbackName.ifBlank { null },
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}

/** Decodes a picked image, scaled down so its longer side is at most 2048 px. */
suspend fun loadAvatarCropSource(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // This pass reads only the dimensions, so no pixels are allocated; the stream is opened again
    // below because this one is consumed.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取这张图片" }
    var sample = 1
    // The sample doubles until the longer side fits. For a 5000 px side, 5000/2 = 2500 is still
    // above 2048, while 5000/4 = 1250 fits, so the sample is 4.
    while (max(bounds.outWidth, bounds.outHeight) / sample > AVATAR_SOURCE_MAX_PX) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // A stream that cannot be opened or an image that fails to decode ends in the same error as an
    // unreadable size.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: throw IllegalArgumentException("无法读取这张图片")
}

/**
 * Square crop: the side is the shorter edge divided by [zoom] (1..4); [x] and [y] (-1..1) move the
 * square across the remaining room, 0 being centred. The result is 512 px square.
 */
fun avatarCropBitmap(source: Bitmap, zoom: Float, x: Float, y: Float): Bitmap {
    // For a 1000×600 source at zoom 2, the side is 600/2 = 300.
    val side = (min(source.width, source.height) / zoom.coerceIn(1f, 4f)).roundToInt().coerceAtLeast(1)
    val roomX = source.width - side
    val roomY = source.height - side
    // Continuing that example, roomX is 700. x = 0 gives left 350 (centred), x = -1 gives 0 and x
    // = 1 gives 700, the right edge.
    val left = (roomX / 2f * (1f + x.coerceIn(-1f, 1f))).roundToInt().coerceIn(0, roomX)
    val top = (roomY / 2f * (1f + y.coerceIn(-1f, 1f))).roundToInt().coerceIn(0, roomY)
    val square = Bitmap.createBitmap(source, left, top, side, side)
    return Bitmap.createScaledBitmap(square, AVATAR_OUTPUT_PX, AVATAR_OUTPUT_PX, true)
}

fun avatarCropPng(source: Bitmap, zoom: Float, x: Float, y: Float): ByteArray {
    val output = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 has no effect here.
    avatarCropBitmap(source, zoom, x, y).compress(Bitmap.CompressFormat.PNG, 100, output)
    return output.toByteArray()
}
