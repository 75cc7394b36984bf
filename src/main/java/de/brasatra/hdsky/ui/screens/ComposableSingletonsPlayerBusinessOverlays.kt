/*
 * Defines four fixed Row-scoped composable lambdas, each rendering one Text: two status messages
 * (stream unavailable, subtitles unavailable) and two button captions (cancel, play now).
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted

internal object ComposableSingletonsPlayerBusinessOverlays {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "串流不可用")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "字幕不可用")
    }

    /**
     * Cancel is tinted HDSkyMuted and play-now HDSkyCyan, which sets the two actions apart
     * visually.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = HDSkyMuted)
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "立即播放", color = HDSkyCyan)
    }
}
