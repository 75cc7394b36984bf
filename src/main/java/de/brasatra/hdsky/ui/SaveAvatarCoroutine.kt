/*
 * Performs one avatar save: sets preparing, renders the current crop to PNG when a source bitmap
 * exists, passes the choice and bytes to the controller, and reports any failure in localError.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap

import de.brasatra.hdsky.data.AvatarChoice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("TooGenericExceptionCaught")
internal class SaveAvatarCoroutine(
    private val controller: UnifiedAvatarController,
    private val preparing: androidx.compose.runtime.MutableState<Boolean>,
    private val source: androidx.compose.runtime.MutableState<Bitmap?>,
    private val zoom: androidx.compose.runtime.MutableState<Float>,
    private val x: androidx.compose.runtime.MutableState<Float>,
    private val y: androidx.compose.runtime.MutableState<Float>,
    private val choice: androidx.compose.runtime.MutableState<AvatarChoice?>,
    private val localError: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun run() {
        preparing.value = true
        try {
            val bitmap = source.value
            // With no source bitmap, png stays null, so save receives only the choice.
            val png = bitmap?.let {
                // Rendering runs on Dispatchers.Default, which keeps the pixel work off the main
                // thread.
                withContext(Dispatchers.Default) { AvatarPngCapture(it, zoom, x, y).render() }
            }
            controller.save(choice.value, png)
        } catch (error: Throwable) {
            // Cancellation is rethrown so that it is never shown as an error message.
            if (error is CancellationException) throw error
            localError.value = error.message ?: "头像保存失败"
        } finally {
            preparing.value = false
        }
    }
}
