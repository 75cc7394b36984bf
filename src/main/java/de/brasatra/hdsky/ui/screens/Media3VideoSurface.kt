/*
 * Sizes and centers a player's video output within the available space. It reads the measured
 * constraints, computes a box size from the scale mode and aspect ratio, and hosts an Android view
 * from VideoSurfaceFactory inside that box. In fill mode the box can be larger than the space, and
 * the outer clip crops the overflow. Changing the player or the software-decoding flag recreates
 * the view, but the player itself is never created or released here.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer

/**
 * 只负责把 Player 输出到窗口；不创建或销毁 Player。
 */
@Composable
fun Media3VideoSurface(
    player: ExoPlayer,
    forceSoftwareVideo: Boolean,
    scale: Media3VideoScale,
    aspectRatio: Float,
) {
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val (videoWidthValue, videoHeightValue) = media3VideoSize(scale, aspectRatio, maxWidth, maxHeight)
        val videoWidth: Dp = videoWidthValue
        val videoHeight: Dp = videoHeightValue
        Box(Modifier.align(Alignment.Center).width(videoWidth).height(videoHeight).clipToBounds()) {
            // 播放器或解码方式变化时重新创建视图
            key(player, forceSoftwareVideo) {
                AndroidView(modifier = Modifier.fillMaxSize(), factory = VideoSurfaceFactory(forceSoftwareVideo, player))
            }
        }
    }
}

// 按缩放模式计算视频在可用区域内的显示尺寸
private fun media3VideoSize(scale: Media3VideoScale, aspectRatio: Float, maxWidth: Dp, maxHeight: Dp): Pair<Dp, Dp> {
    // A zero, negative, NaN or infinite ratio falls back to 16:9.
    val sourceRatio = aspectRatio.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f } ?: 16f / 9f
    val targetRatio = when (scale) {
        Media3VideoScale.RATIO_16_9 -> 16f / 9f
        Media3VideoScale.RATIO_4_3 -> 4f / 3f
        Media3VideoScale.RATIO_235_1 -> 2.35f
        else -> sourceRatio
    }
    // The floor prevents division by zero when the available height is zero.
    val screenRatio = maxWidth.value / maxHeight.value.coerceAtLeast(0.01f)

    return if (scale == Media3VideoScale.FIT_SCREEN) {
        maxWidth to maxHeight
    } else {
        // With 1920×1080 dp (ratio 1.78) and a 4:3 target, FILL sees 1.33 < 1.78 and uses full
        // width, 1920×1440, which is then cropped. Other modes fit the height instead, giving
        // 1440×1080.
        val fillScreen = if (scale == Media3VideoScale.FILL) targetRatio < screenRatio else targetRatio > screenRatio
        if (fillScreen) {
            maxWidth to Dp(maxWidth.value / targetRatio)
        } else {
            Dp(maxHeight.value * targetRatio) to maxHeight
        }
    }
}
