/*
 * Holds three ready-made icon composables for a mini player bar: previous track, next track and
 * queue. Each one is wrapped in composableLambdaInstance with a fixed integer key, so a single
 * shared instance is reused wherever it is placed. The previous and next icons use the HDSkyText
 * tint, while the queue icon uses HDSkyCyan. The fields are vars, so they can be reassigned.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

object ComposableSingletonsEmbyMusicPlayerMiniBar {

    /**
     * The key must stay unique among these lambdas. The cast turns the returned ComposableLambda
     * into a plain composable function type so that any slot can take it.
     */
    internal var previousIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1156038456,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.SkipPrevious,
                contentDescription = "上一首",
                tint = HDSkyText,
            )
        },
    ) as (@Composable () -> Unit)

    /**
     * The next-track control uses the SkipNext icon. Accessibility services read its
     * contentDescription aloud.
     */
    internal var nextIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 184164240,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.SkipNext,
                contentDescription = "下一首",
                tint = HDSkyText,
            )
        },
    ) as (@Composable () -> Unit)

    /**
     * This icon uses HDSkyCyan rather than HDSkyText, which sets the queue entry apart from the
     * two skip controls.
     */
    internal var queueIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1689049297,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.QueueMusic,
                contentDescription = "播放队列",
                tint = HDSkyCyan,
            )
        },
    ) as (@Composable () -> Unit)
}
