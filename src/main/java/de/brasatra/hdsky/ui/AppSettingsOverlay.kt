/*
 * Shows a settings panel over the screen while open is true and draws nothing otherwise. The
 * dimmed backdrop, the back gesture and the header button all call close, so the caller owns the
 * open state and must clear it there. The panel sits top-right, at most 560dp wide, with the
 * caller's content below the header.
 */
package de.brasatra.hdsky.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AppSettingsOverlay(
    open: Boolean,
    close: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Returning before BackHandler means back presses are only intercepted while the panel is
    // shown.
    if (!open) return
    BackHandler(onBack = close)
    // The backdrop and panel stop 80dp above the bottom edge, so that strip is neither dimmed nor
    // closes the panel when tapped.
    Box(Modifier.fillMaxSize().padding(bottom = 80.dp)) {
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.2f))
                .clickable(onClick = close),
        )
        // Declared after the backdrop, the Surface sits on top and takes taps first, so touches
        // inside the panel don't close it.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .widthIn(max = 560.dp)
                .fillMaxHeight(),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel.copy(alpha = 0.97f),
            shadowElevation = 12.dp,
        ) {
            Column {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("设置", modifier = Modifier.padding(16.dp), color = HDSkyText)
                    TextButton(onClick = close) { Text("关闭", color = HDSkyMuted) }
                }
                // weight(1f) bounds content to the height left under the header row.
                Box(Modifier.weight(1f)) { content() }
            }
        }
    }
}
