/*
 * Loads a picked image as the crop source and resets the crop, raising the preparing flag around
 * the load.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.AvatarChoice
import java.util.concurrent.CancellationException

/**
 * Only on success is the preset cleared and the crop reset to zoom 1 and offsets 0. Cancellation
 * is rethrown, and other errors show their message or a fixed fallback text.
 */
internal suspend fun pickAvatarImage(
    context: Context,
    uri: Uri,
    preparingState: MutableState<Boolean>,
    localError: MutableState<String?>,
    sourceState: MutableState<Bitmap?>,
    choiceState: MutableState<AvatarChoice?>,
    zoomState: MutableState<Float>,
    xState: MutableState<Float>,
    yState: MutableState<Float>
) { preparingState.value = true; localError.value = null; try { val bitmap = loadAvatarCropSource(context, uri); sourceState.value = bitmap; choiceState.value = null; zoomState.value = 1f; xState.value = 0f; yState.value = 0f } catch (e: Throwable) { if (e is CancellationException) throw e; localError.value = e.message ?: "图片读取失败" } finally { preparingState.value = false } }
