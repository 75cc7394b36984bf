/*
 * Builds the crop preview by passing the current zoom and x/y offset values to avatarCropBitmap.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

private fun avatarPreviewBitmap(
    source: Bitmap,
    zoomState: MutableState<Float>,
    xState: MutableState<Float>,
    yState: MutableState<Float>
): Bitmap = avatarCropBitmap(source, zoomState.value, xState.value, yState.value)
