/*
 * Draws a draggable floating button that opens and closes a navigation menu placed next to it. The
 * menu also closes on a back press or on any touch of the content behind it. A FloatingMenuState
 * is shared by the button, the menu and the content modifier: it holds the expanded flag and
 * receives the button's and menu's bounds. The button's position is kept as fractions of the room
 * it can travel. A drag only updates a local copy of that position, and the caller hears the
 * result through onPosition when the drag ends or is cancelled.
 */
package de.brasatra.hdsky.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.TodayInfo
import de.brasatra.hdsky.ui.screens.rememberReducedMotion

import kotlin.math.roundToInt

/**
 * The open flag lives in rememberSaveable, so it survives recreation; the FloatingMenuState
 * wrapping it is only remembered and is built once per composition.
 */
@Composable
fun rememberFloatingMenuState(): FloatingMenuState {
    val open = rememberSaveable { mutableStateOf(false) }
    return remember { FloatingMenuState(open) }
}

// Any touch on the content behind the menu collapses it.
fun Modifier.dismissFloatingMenuOnContentTap(state: FloatingMenuState): Modifier =
    pointerInput(state) {
        awaitEachGesture {
            // The Initial pass sees the down before child content handles it, and
            // requireUnconsumed = false makes it fire even if a child consumes it; nothing is
            // consumed here, so the tap still reaches the content.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // The guard skips a state write when the menu is already collapsed.
            if (state.expanded) state.expanded = false
        }
    }

@Composable
fun FloatingNavigation(
    selected: AppTab,
    anchor: MenuAnchor,
    state: FloatingMenuState,
    onPosition: (MenuAnchor) -> Unit,
    todayInfo: TodayInfo = TodayInfo(),
    iconStyle: FloatingIconStyle = FloatingIconStyle.CAT,
    onSelect: (AppTab) -> Unit,
) {
    val density = LocalDensity.current
    val watchVideo = selected == AppTab.WATCH
    // The watch tab always gets the light foreground; other tabs pick it only when the background
    // luminance is below 0.5.
    val dark = if (watchVideo) true else HDSkyBackground.luminance() < 0.5f
    val foreground = Color(if (dark) 0xFFEDF9FFL else 0xFF123E4AL)
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = LocalTextStyle.current.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold)
    // The widest tab label decides the label column width.
    val labelWidth = MAIN_TABS.maxOf { tab ->
        textMeasurer.measure(tabLabel(tab), labelStyle).size.width
    }.let { width -> with(density) { width.toDp() } + 2.dp }
    // Example: a widest label of 60 px at density 2 gives 30 dp + 2 dp = 32 dp, so the menu is 86
    // dp wide.
    val menuWidth = 54.dp + labelWidth
    // The drag callbacks live in a pointerInput block that does not restart when onPosition
    // changes, so they read the newest callback through this state.
    val latestPosition by rememberUpdatedState(onPosition)
    // Holds the position while dragging, so each frame moves the button without waiting for the
    // caller.
    var liveAnchor by remember { mutableStateOf(anchor.sanitized()) }
    var coordinatorDragging by remember { mutableStateOf(false) }
    val reducedMotion = rememberReducedMotion()
    // A new anchor from the caller replaces any local position.
    LaunchedEffect(anchor) { liveAnchor = anchor.sanitized() }
    // Back is intercepted only while the menu is open; otherwise it passes through.
    BackHandler(enabled = state.expanded) { state.expanded = false }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .zIndex(20f)
            .windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.ime))
            .padding(8.dp),
    ) {
        val buttonSize = 76.dp
        val buttonPx = with(density) { buttonSize.toPx() }
        val maxWidth = constraints.maxWidth.toFloat()
        val maxHeight = constraints.maxHeight.toFloat()
        // Room the button can travel in; the anchor stores its position as a fraction of it.
        val travelX = (maxWidth - buttonPx).coerceAtLeast(0f)
        // Example: a 1000 px wide box with a 76 dp button at density 2 (152 px) gives travelX =
        // 848, so x = 0.5 puts the button 424 px from the left. The clamp keeps travel at zero
        // when the box is smaller than the button.
        val travelY = (maxHeight - buttonPx).coerceAtLeast(0f)
        // The menu's offset is computed from the box size, the button's pixel origin and size, the
        // menu width and two further fixed dp values.
        val placement = floatingMenuPlacement(
            maxWidth,
            maxHeight,
            liveAnchor.x * travelX,
            liveAnchor.y * travelY,
            buttonPx,
            with(density) { menuWidth.toPx() },
            with(density) { 300.dp.toPx() },
            with(density) { 8.dp.toPx() },
        )

        AnimatedVisibility(
            visible = state.expanded,
            modifier = Modifier.offset {
                // The offset lambda is read at layout time, so moving the placement does not
                // recompose the menu.
                IntOffset(placement.x.roundToInt(), placement.y.roundToInt())
            },
            enter = fadeIn(tween(if (!reducedMotion && !coordinatorDragging) 180 else 0)),
            exit = fadeOut(tween(if (reducedMotion || coordinatorDragging) 0 else 180)),
        ) {
            // The returned value is invoked with the AnimatedVisibility scope as its argument.
            FloatingNavigationContent(
                density = density,
                state = state,
                dark = dark,
                iconStyle = iconStyle,
                placement = placement,
                selected = selected,
                foreground = foreground,
                onSelect = onSelect,
                labelWidth = labelWidth,
                labelStyle = labelStyle,
            )(this)
        }

        if (!state.expanded) {
            // SideEffect runs after each committed composition, so collapsed menus leave no stale
            // bounds behind.
            SideEffect { state.menuBounds = null }
        }

        // The button's root bounds are written into handleBounds on every placement.
        Box(
            modifier = Modifier
                .offset {
                    // Uses the same fraction-times-travel origin that was passed to
                    // floatingMenuPlacement, so the menu and the button stay aligned.
                    IntOffset((liveAnchor.x * travelX).roundToInt(), (liveAnchor.y * travelY).roundToInt())
                }
                .size(buttonSize)
                .onGloballyPositioned { coordinates -> state.handleBounds = coordinates.boundsInRoot() }
                .semantics(mergeDescendants = true) {
                    stateDescription = if (state.expanded) "\u5df2\u5c55\u5f00" else "\u5df2\u6536\u8d77"
                    // The spoken description is the shared drops count.
                    contentDescription = "${todayInfo.sharedDropsRemaining}"
                }
                .pointerInput(travelX, travelY) {
                    // Keyed on travelX and travelY, so the detector restarts with the current
                    // travel when the box resizes.
                    detectDragGestures(
                        onDragStart = { coordinatorDragging = true },
                        onDragEnd = {
                            coordinatorDragging = false
                            latestPosition(liveAnchor)
                        },
                        onDragCancel = {
                            coordinatorDragging = false
                            latestPosition(liveAnchor)
                        },
                    ) { change, dragAmount ->
                        change.consume()
                        // Turns the fraction back to pixels, adds the drag delta, divides again
                        // and clamps to 0..1. Example: travelX 848, x 0.5, drag +40 px gives 464 /
                        // 848 ≈ 0.547. An axis with no travel keeps its value, which avoids
                        // dividing by zero.
                        liveAnchor = liveAnchor.copy(
                            x = if (travelX > 0f) {
                                ((liveAnchor.x * travelX + dragAmount.x) / travelX).coerceIn(0f, 1f)
                            } else liveAnchor.x,
                            y = if (travelY > 0f) {
                                ((liveAnchor.y * travelY + dragAmount.y) / travelY).coerceIn(0f, 1f)
                            } else liveAnchor.y,
                        )
                    }
                }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = "\u5c55\u5f00\u6216\u6536\u8d77\u83dc\u5355",
                    role = Role.Button,
                ) { state.expanded = !state.expanded },
            contentAlignment = Alignment.Center,
        ) {
            // The image fills the button and shows the same drops count.
            FloatingStyleImage(iconStyle, todayInfo.sharedDropsRemaining, Modifier.fillMaxSize(), dark)
        }
    }
}
