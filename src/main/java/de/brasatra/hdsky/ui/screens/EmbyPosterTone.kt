/*
 * Derives a dark background tint from a poster image for Compose screens. posterTone shrinks the
 * bitmap to 24×24 and groups its pixels into coarse colour buckets. It then averages the largest
 * bucket and darkens that colour in HSV. rememberPosterTone runs posterTone on the Default
 * dispatcher whenever the bitmap changes and animates to the result. In light mode it returns
 * HDSkyBackground without sampling.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.rememberAppDarkMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

fun posterTone(bitmap: Bitmap): Color {
    val stride = Bitmap.createScaledBitmap(bitmap, 24, 24, true)
    val buckets = mutableMapOf<Int, MutableList<Int>>()
    for (y in 0 until stride.height) {
        for (x in 0 until stride.width) {
            val color = stride.getPixel(x, y)
            val red = AndroidColor.red(color)
            val green = AndroidColor.green(color)
            val blue = AndroidColor.blue(color)
            val brightness = max(red, max(green, blue))
            val darkness = min(red, min(green, blue))
            // Skips near-black pixels (brightest channel under 20) and near-white ones (darkest
            // channel over 235).
            if (brightness < 20 || darkness > 235) continue
            // Three bits per channel give 512 buckets, so rgb(200, 100, 50) maps to 384 + 24 + 1 =
            // 409.
            val key = (red / 32 shl 6) or (green / 32 shl 3) or blue / 32
            buckets.getOrPut(key) { mutableListOf() }.add(color)
        }
    }
    // The bitmap returned by createScaledBitmap can be the input itself, which must not be
    // recycled here.
    if (stride !== bitmap) stride.recycle()
    val dominant = buckets.values.maxByOrNull { it.size } ?: return Color(0xFF071A2B)
    val red = dominant.sumOf { AndroidColor.red(it) } / dominant.size
    val green = dominant.sumOf { AndroidColor.green(it) } / dominant.size
    val blue = dominant.sumOf { AndroidColor.blue(it) } / dominant.size
    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(AndroidColor.rgb(red, green, blue), hsv)
    // Saturation 0.9 becomes 0.585 and is clamped to 0.55, and the fixed value of 0.13 keeps every
    // tone dark.
    hsv[1] = (hsv[1] * 0.65f).coerceIn(0.15f, 0.55f)
    hsv[2] = 0.13f
    return Color(AndroidColor.HSVToColor(hsv))
}

@Composable
fun rememberPosterTone(bitmap: Bitmap?, animated: Boolean = true): Color {
    if (!rememberAppDarkMode()) return HDSkyBackground
    val fallback = Color(0xFF071A2B)
    val target by produceState(fallback, bitmap) {
        if (bitmap != null) value = withContext(Dispatchers.Default) { posterTone(bitmap) }
    }
    val animatedTarget by animateColorAsState(
        targetValue = target,
        animationSpec = tween(if (animated && !rememberReducedMotion()) 650 else 0),
        label = "poster-tone",
    )
    return animatedTarget
}
