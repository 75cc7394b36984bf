/*
 * Draws a progress slider that also shows how much has buffered. A Canvas paints a faint
 * full-width track and a brighter bar up to the buffered fraction. The Slider on top draws the
 * played part and the thumb, and its inactive track is transparent so the Canvas bars show
 * through.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun BufferedPlaybackSlider(
    value: Float,
    bufferedPositionMs: Long,
    durationMs: Long,
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The buffered fraction is held at no less than the played value, so the buffered bar never
    // ends before the played part. For example, 30 s buffered of 100 s with value 0.5 gives 0.5.
    // With zero or negative duration it falls back to the played value.
    val bufferedFraction = if (durationMs > 0L) {
        (bufferedPositionMs.toFloat() / durationMs.toFloat()).coerceIn(value.coerceIn(0f, 1f), 1f)
    } else {
        value.coerceIn(0f, 1f)
    }

    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxWidth().height(48.dp)) {
            val trackHeight = 4.dp.toPx()
            // Centres the 4 dp track vertically in the 48 dp canvas.
            val y = (size.height - trackHeight) / 2f
            val radius = CornerRadius(trackHeight / 2f)
            drawRoundRect(
                color = Color.White.copy(alpha = 0.22f),
                topLeft = Offset(0f, y),
                size = Size(size.width, trackHeight),
                cornerRadius = radius
            )
            drawRoundRect(
                color = Color.White.copy(alpha = 0.58f),
                topLeft = Offset(0f, y),
                size = Size(size.width * bufferedFraction, trackHeight),
                cornerRadius = radius
            )
        }
        // Declared after the Canvas, so the Box draws it on top.
        Slider(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            onValueChangeFinished = onValueChangeFinished,
            colors = SliderDefaults.colors(
                thumbColor = HDSkyText,
                activeTrackColor = HDSkyCyan,
                inactiveTrackColor = Color.Transparent,
                disabledThumbColor = HDSkyText.copy(alpha = 0.55f),
                disabledActiveTrackColor = HDSkyCyan.copy(alpha = 0.45f),
                disabledInactiveTrackColor = Color.Transparent
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
