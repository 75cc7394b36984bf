/*
 * Pairs a bitmap with live zoom and offset states for PNG export.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap

internal class AvatarPngCapture(
    private val image: Bitmap,
    private val zoom: androidx.compose.runtime.MutableState<Float>,
    private val x: androidx.compose.runtime.MutableState<Float>,
    private val y: androidx.compose.runtime.MutableState<Float>,
) {
    /**
     * Reads the state values at call time, not at construction.
     */
    fun render(): ByteArray = avatarCropPng(image, zoom.value, x.value, y.value)
}
