/*
 * Provides fixed content slots for the music queue screen: a back icon, two row labels, an
 * empty-list row and two seek buttons. Unlike the mini bar singletons, these are plain lambdas
 * with no runtime key wrapper. Each lambda's receiver type decides where it can be passed.
 * RowScope lambdas fit row-based content slots, and the LazyItemScope lambda fits an item of a
 * lazy list.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Every lambda here captures nothing, so one instance is shared across all compositions of the
 * queue screen.
 */
object ComposableSingletonsEmbyMusicQueueScreen {

    /**
     * The back icon has no receiver, so any composable slot can take it.
     */
    internal var backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "返回",
            tint = HDSkyText)
    }

    internal var settingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "设置",
            color = HDSkyCyan)
    }

    /**
     * This label uses HDSkyMuted, while the settings label uses HDSkyCyan, so the two actions look
     * different.
     */
    internal var clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "清空",
            color = HDSkyMuted)
    }

    /**
     * The 16.dp padding and 13.sp muted text make this placeholder row look different from real
     * queue entries.
     */
    internal var emptyQueueRow: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "还没有播放队列。打开歌曲详情后可以播放或加入队列。",
            modifier = Modifier.padding(16.dp),
            color = HDSkyMuted,
            fontSize = 13.sp)
    }

    /**
     * The icon's contentDescription is null because the Text next to it already carries the label.
     * Accessibility then announces the button only once.
     */
    internal var seekBackContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.FastRewind,
            contentDescription = null,
            tint = HDSkyText)
        Text(
            text = "快退",
            color = HDSkyText,
            fontSize = 11.sp)
    }

    /**
     * This mirrors seekBackContent, with the icon first and an 11.sp label after it in the same
     * row.
     */
    internal var seekForwardContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.FastForward,
            contentDescription = null,
            tint = HDSkyText)
        Text(
            text = "快进",
            color = HDSkyText,
            fontSize = 11.sp)
    }
}
