/*
 * Places three separately scrolling panels in the top-end and bottom-end corners of the container
 * and sizes them from the container's height. The drop panel's measured height is kept in state
 * and fed back into the size calculation. This lets the lottery panel shrink to leave room for the
 * drop panel once it has been laid out.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Life gets at most 112dp or 35% of the height, lottery starts 4dp below it, and the drop panel is
 * capped at 128dp or 30%. For height 400dp and dropHeight 50dp: life 112, lotteryTop 116,
 * dropLimit 120, reserved 58, lotteryHeight 226. Lottery height never drops below 1dp.
 */
internal fun chatActivityPanelSpace(height: Dp, dropHeight: Dp): ChatActivityPanelSpace {
    val lifeHeight = minOf(112.dp, height * 0.35f)
    val lotteryTop = 4.dp + lifeHeight
    val dropLimit = minOf(128.dp, height * 0.30f)
    // Room kept free below the lottery panel for the (clamped) drop panel plus a gap
    val reservedDrop = minOf(dropHeight, dropLimit).let { if (it > 0.dp) it + 8.dp else 0.dp }
    return ChatActivityPanelSpace(
        lifeHeight = lifeHeight,
        lotteryTop = lotteryTop,
        lotteryHeight = (height - lotteryTop - reservedDrop).coerceAtLeast(1.dp),
        dropLimit = dropLimit,
    )
}

@Composable
fun IndependentChatActivityPanels(
    modifier: Modifier = Modifier,
    life: @Composable () -> Unit,
    lottery: @Composable () -> Unit,
    drop: @Composable () -> Unit = {},
) {
    val density = LocalDensity.current
    // Starts at zero, so the first pass reserves nothing for the drop panel. Its measured size
    // then triggers a recomposition that uses the real reservation.
    var dropHeight by remember { mutableStateOf(0.dp) }
    BoxWithConstraints(modifier = modifier) {
        val space = chatActivityPanelSpace(maxHeight, dropHeight)
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .widthIn(max = 300.dp)
                .heightIn(max = space.lifeHeight)
                .verticalScroll(rememberScrollState()),
        ) {
            life()
        }

        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = space.lotteryTop)
                .widthIn(max = 260.dp)
                .heightIn(max = space.lotteryHeight)
                .verticalScroll(rememberScrollState()),
        ) {
            lottery()
        }

        // Anchored to the bottom end, inside the space reserved below the lottery panel. Its size
        // report updates dropHeight.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .widthIn(max = 180.dp)
                .heightIn(max = space.dropLimit)
                .onSizeChanged { size -> dropHeight = with(density) { size.height.toDp() } }
                .verticalScroll(rememberScrollState()),
        ) {
            drop()
        }
    }
}
