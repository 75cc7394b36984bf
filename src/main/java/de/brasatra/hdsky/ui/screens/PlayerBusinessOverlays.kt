/*
 * Shows the player's overlay controls inside a BoxScope: a skip-intro button, a next-episode
 * button and a centred countdown card. Each part is drawn only when its own conditions hold, based
 * on the flags and values the caller passes in. The composable keeps no state of its own and only
 * forwards clicks to the callbacks it is given.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun BoxScope.PlayerBusinessOverlays(
    showSkipIntro: Boolean,
    showPlayNext: Boolean,
    nextItem: EmbyMediaItem?,
    nextCountdown: Int?,
    onSkipIntro: () -> Unit,
    onPlayNext: () -> Unit,
    onCancelNext: () -> Unit
) {
    if (showSkipIntro) {
        // Both buttons share the centre-right spot with 22dp end padding, so when both show, the
        // next-episode button is drawn on top.
        Button(
            onClick = onSkipIntro,
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
        ) { Text("跳过片头") }
    }
    // A true showPlayNext is not enough here, because the button also needs a non-null nextItem.
    if (showPlayNext && nextItem != null) {
        Button(onPlayNext, Modifier.align(Alignment.CenterEnd).padding(end = 22.dp), colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)) {
            Text("下一集")
        }
    }
    // The countdown card ignores showPlayNext and appears whenever both nextItem and nextCountdown
    // are non-null.
    nextItem?.let {
        nextCountdown?.let {
            Surface(
                modifier = Modifier.align(Alignment.Center),
                shape = RoundedCornerShape(16.dp),
                color = Color.Black.copy(alpha = 0.86f)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Here `it` is the countdown, because the inner let shadows the outer one, so
                    // a countdown of 5 puts 5 at the start of the label.
                    Text("$it 秒后播放下一集", color = HDSkyText)
                    Text(
                        text = nextItem.name,
                        color = HDSkyMuted,
                        fontSize = 12.sp
                    )
                    Row {
                        TextButton(onClick = onCancelNext) { Text("取消") }
                        // This reuses onPlayNext, so "play now" does the same thing as the
                        // next-episode button.
                        TextButton(onClick = onPlayNext) { Text("立即播放") }
                    }
                }
            }
        }
    }
}
