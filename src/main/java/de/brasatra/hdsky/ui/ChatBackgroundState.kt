package de.brasatra.hdsky.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** mask is the opacity of the dark layer over the image; a null bitmap is the plain theme background. */
data class ChatBackgroundState(
    val mask: Float = 0f,
    val bitmap: Bitmap? = null,
    val id: String = "default",
    val busy: Boolean = false,
    val message: String = "",
)

/** Preset ids: the plain background, four night images and three day images. */
val chatBackgroundNames = listOf("default", "Forest", "Ocean", "Violet", "Rose", "DaySea", "DayBamboo", "DayPearl")

fun chatMask(value: Float): Float = if (value.isNaN()) 0f else value.coerceIn(0f, 1f)

/** Copies a picked image into app storage after checking that it decodes; returns the copy. */
fun importChatImage(context: Context, uri: Uri): File {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取图片")
    checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "图片格式无效" }
    val directory = File(context.filesDir, "chat_background").apply { mkdirs() }
    val target = File(directory, "custom_${System.currentTimeMillis()}")
    target.writeBytes(bytes)
    // Older imports are no longer referenced.
    directory.listFiles()?.filter { it != target }?.forEach { it.delete() }
    return target
}

/** Reads a picked or pasted image as PNG of at most [de.brasatra.hdsky.data.CHAT_MEDIA_MAX_BYTES], halving its size until it fits. */
suspend fun prepareChatImage(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取图片")
    var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("图片格式无效")
    var png = bitmap.toPng()
    while (png.size > de.brasatra.hdsky.data.CHAT_MEDIA_MAX_BYTES) {
        check(bitmap.width > 16 && bitmap.height > 16) { "图片最大 4 MB" }
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
        png = bitmap.toPng()
    }
    png
}

private fun Bitmap.toPng(): ByteArray =
    ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
