/*
 * Shows the chat message list with the secretary feature laid over it, and draws the secretary's
 * animated portrait. SecretaryChatMessages binds a SecretaryViewModel to the user id and starts
 * its loops while the screen is STARTED. It collects the view model's state and renders three
 * panel slots from it: a life card that can be collapsed, the lottery host, and a column for the
 * current drop, sync errors and confirmation. Tapping the life card or the drop entry stores it in
 * local state, which opens a dialog fed with the freshest matching copy from state.
 * SecretaryPortrait crops one cell from a portrait atlas and animates it while the screen is
 * RESUMED.
 */
package de.brasatra.hdsky.ui.screens

import android.animation.ValueAnimator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.R
import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.SecretaryDrop
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SecretaryViewModel
import de.brasatra.hdsky.ui.rememberAppDarkMode
import kotlinx.coroutines.awaitCancellation

/**
 * The uid keys the view-model binding, the loops and the opened-dialog state. signupServerTimeMs
 * and onOpenSignup are only passed through to ChatMessageList.
 */
@Composable
fun SecretaryChatMessages(
    messages: List<ChatMessage>,
    uid: Long,
    onReply: (ChatMessage) -> Unit,
    onWalletRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    signupServerTimeMs: Long = 0L,
    onOpenSignup: ((ChatGameSignup) -> Unit)? = null,
) {
    // In light mode both event colours fall back to HDSkyText, so the cyan and gold accents appear
    // only in dark mode.
    val secretaryEventColor = if (rememberAppDarkMode()) HDSkyCyan else HDSkyText
    val dropEventColor = if (rememberAppDarkMode()) HDSkyGold else HDSkyText
    val viewModel: SecretaryViewModel = viewModel()
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on uid drops any open life or drop dialog when the user id changes, so a dialog never
    // carries over to another account.
    var openedLife by remember(uid) { mutableStateOf<SecretaryLife?>(null) }
    var openedDrop by remember(uid) { mutableStateOf<SecretaryDrop?>(null) }

    // Binds as soon as the composable enters the composition and unbinds when it leaves or uid
    // changes, independent of the lifecycle loop below.
    DisposableEffect(uid) {
        viewModel.bind(uid)
        onDispose { viewModel.unbind() }
    }
    LaunchedEffect(uid, lifecycleOwner) {
        // Each time the lifecycle reaches STARTED the block binds again and launches the loops in
        // its own scope. Leaving STARTED cancels that scope, which stops the loops and runs the
        // finally block.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                viewModel.bind(uid)
                SecretaryChatLoops(viewModel, uid).launchAll(this)
                // Suspends until cancellation so the finally-unbind runs only when the lifecycle
                // drops below STARTED or the effect is disposed.
                awaitCancellation()
            } finally {
                viewModel.unbind()
            }
        }
    }

    // 小秘书事件作为聊天正文之上的浮层插入，不改变消息列表的宽度和排版。
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        ChatMessageList(
            messages = messages,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            onReply = onReply,
            signupServerTimeMs = signupServerTimeMs,
            onOpenSignup = onOpenSignup,
        )
        // The three lambdas are passed by position: the secretary life card, the lottery host, and
        // the drop/status column.
        IndependentChatActivityPanels(
            Modifier.fillMaxSize(),
            {
                // With no snapshot or no life yet, the first slot renders nothing at all.
                val life = state.snapshot?.life ?: return@IndependentChatActivityPanels
                // When collapsed, only a small tab with a sprout and the label is shown, and
                // tapping it expands the card again through collapse(false).
                if (state.collapsed) {
                    Surface(
                        shape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp),
                        color = HDSkyPanel.copy(alpha = 0.98f),
                        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.65f)),
                    ) {
                        Row(
                            modifier = Modifier
                                .clickable { viewModel.collapse(false) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("🌱", fontSize = 13.sp)
                            Text(
                                "小秘书",
                                color = secretaryEventColor,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            )
                        }
                    }
                } else {
                    SecretaryEntry {
                        Row(
                            modifier = Modifier.clickable { openedLife = life },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SecretaryPortrait(
                                life = life,
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .width(108.dp),
                            )
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 10.dp, end = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Shows age, level number and stage name on one ellipsized line,
                                // for example "23 岁 Lv.4 · …".
                                Text(
                                    "${life.age} 岁 Lv.${life.levelManager.levelNumber} · ${life.stageName}",
                                    color = secretaryEventColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Text(
                                    life.mood,
                                    color = HDSkyMuted,
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                    maxLines = 2,
                                )
                                // Progress is the fraction of the current level done, for example
                                // 30 of a span of 120 gives 0.25. It is read in a lambda, so it is
                                // evaluated at draw time.
                                LinearProgressIndicator(
                                    progress = {
                                        life.levelManager.progressInLevel() / life.levelManager.levelSpan().toFloat()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = HDSkyCyan,
                                    trackColor = Color.White.copy(0.12f),
                                )
                            }
                            // The collapse button sits inside the clickable row, but it handles
                            // its own tap, so pressing it collapses the card instead of opening
                            // the dialog.
                            IconButton(
                                onClick = { viewModel.collapse(true) },
                            ) {
                                Text("▾", fontSize = 12.sp, color = HDSkyMuted)
                            }
                        }
                    }
                }
            },
            { LotteryChatHost(standalone = false) },
            {
                Column(
                    modifier = Modifier.widthIn(max = 180.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The drop entry appears only while showEntry holds for state.now, so it
                    // disappears on its own as the view model advances the clock.
                    val drop = state.activeDrop?.takeIf { it.showEntry(state.now) }
                    if (drop != null) {
                        SecretaryEntry(
                            modifier = Modifier.widthIn(max = 180.dp),
                            padding = 10.dp,
                        ) {
                            Column(
                                modifier = Modifier.clickable { openedDrop = drop },
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Text("🎁", fontSize = 15.sp)
                                    Text(
                                        "守财奴雨",
                                        color = dropEventColor,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                Text(
                                    drop.hintToday,
                                    color = dropEventColor,
                                    fontSize = 10.sp,
                                    lineHeight = 13.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                    // A blank error string means no error, and nothing is shown.
                    if (state.syncError.isNotBlank()) {
                        Text(
                            state.syncError,
                            color = HDSkyMuted,
                            fontSize = 11.sp,
                        )
                    }
                    // The confirm button is hidden while either dialog is open, so confirmation
                    // cannot be triggered behind a dialog. onWalletRefresh is handed to confirm
                    // rather than called here.
                    if (state.needsConfirmation && openedLife == null && openedDrop == null) {
                        TextButton(onClick = { viewModel.confirm(onWalletRefresh) }) {
                            Text("确认 +1g")
                        }
                    }
                }
            },
        )
    }
    // If the live snapshot still holds a life with the same lifeId, the dialog shows that fresher
    // copy. Otherwise it keeps the copy that was tapped, for example after the snapshot has moved
    // on to a new life.
    openedLife?.let { requestedLife ->
        val currentLife = state.snapshot?.life
        val resolvedLife = currentLife?.takeIf { it.lifeId == requestedLife.lifeId } ?: requestedLife
        // Writes the fresher copy back into openedLife so the dialog keeps the latest data even if
        // the snapshot later stops matching.
        LaunchedEffect(resolvedLife) {
            if (resolvedLife != requestedLife) openedLife = resolvedLife
        }
        // Reloads the archive when the dialog opens and again whenever the life's historyRevision
        // changes while it stays open.
        LaunchedEffect(resolvedLife.lifeId, resolvedLife.historyRevision) {
            viewModel.loadArchive(resolvedLife)
        }
        SecretaryLifeDialog(
            life = resolvedLife,
            state = state,
            model = viewModel,
            refreshWallet = onWalletRefresh,
            close = { openedLife = null },
        )
    }
    openedDrop?.let { requestedDrop ->
        val currentDrop = state.snapshot?.cici?.takeIf { it.roundId == requestedDrop.roundId }
        val resolvedDrop = currentDrop
            ?: state.lastDrop?.takeIf { it.roundId == requestedDrop.roundId }
            ?: requestedDrop
        LaunchedEffect(resolvedDrop) {
            if (resolvedDrop != requestedDrop) openedDrop = resolvedDrop
        }
        SecretaryDropDialog(
            drop = resolvedDrop,
            active = currentDrop?.active(state.now) == true,
            state = state,
            model = viewModel,
            refreshWallet = onWalletRefresh,
            close = { openedDrop = null },
        )
    }
}

/**
 * Shared rounded, shadowed panel for the secretary and drop entries. Padding defaults to 14.dp,
 * and the drop entry narrows it to 10.dp.
 */
@Composable
private fun SecretaryEntry(
    modifier: Modifier = Modifier,
    padding: androidx.compose.ui.unit.Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val panelColor = HDSkyPanel.copy(alpha = 0.95f)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = panelColor,
        border = BorderStroke(1.dp, HDSkyLine),
        shadowElevation = 3.dp,
    ) {
        Column(Modifier.padding(padding)) {
            content()
        }
    }
}

@Composable
fun SecretaryPortrait(life: SecretaryLife, modifier: Modifier = Modifier, animated: Boolean = false) {
    // The atlas bitmap is loaded from resources and supplies every age cell.
    val bitmap = ImageBitmap.imageResource(R.drawable.secretary_life_ages)
    // movement runs between 0 and 1 and drives the scale and offset in the graphics layer. Without
    // animation it stays at 0.
    var movement by remember { mutableStateOf(0f) }
    val lifecycleOwner = LocalLifecycleOwner.current

    LaunchedEffect(animated, lifecycleOwner) {
        // Does nothing when animation is not requested or when system animator scaling is off, so
        // the portrait then stays static at its base scale.
        if (!animated || !ValueAnimator.areAnimatorsEnabled()) return@LaunchedEffect
        // Breathes only while RESUMED. Pausing cancels the loop and leaves movement at whatever
        // value it had reached.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // 呼吸动画：主体几乎不移动，靠缩放制造“活物感”，避免图标晃动。
            while (true) {
                // One cycle rises over 1700 ms and falls over 1900 ms, so a full breath takes 3.6
                // s.
                animate(0f, 1f, animationSpec = tween(1_700, easing = FastOutSlowInEasing)) { value, _ ->
                    movement = value
                }
                animate(1f, 0f, animationSpec = tween(1_900, easing = FastOutSlowInEasing)) { value, _ ->
                    movement = value
                }
            }
        }
    }

    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .graphicsLayer {
                // Scale ranges from 1.025 at movement 0 to 1.033 at movement 1. Because it never
                // drops below 1.025, the drawing always overflows the rounded clip slightly.
                scaleX = movement * 0.008f + 1.025f
                scaleY = scaleX
                // The vertical shift goes from 0 to 2 pixels in step with the scale.
                translationY = movement * 2f
            }
            .semantics {
                contentDescription =
                    "小秘的${life.stageName}形象，${life.age}岁。AI 生成的虚构人物"
            }
    ) {
        // 立绘图集横向排成 6 格，按 portraitIndex 取一格，居中裁剪铺满画布。
        val cellWidth = bitmap.width / 6
        // Each cell is as tall as the whole atlas. Integer division of the width drops any
        // remainder pixels at the right edge.
        val cellHeight = bitmap.height
        // Uses the larger ratio so the cell covers the canvas. For example, a 200×300 cell on a
        // 108×120 canvas gives max(0.54, 0.4) = 0.54, a 108×162 image, and an offset of (0, −21),
        // which crops the top and bottom.
        val scale = maxOf(size.width / cellWidth, size.height / cellHeight)
        val dstSize = IntSize((cellWidth * scale).toInt(), (cellHeight * scale).toInt())
        drawImage(
            image = bitmap,
            srcOffset = IntOffset(life.portraitIndex * cellWidth, 0),
            srcSize = IntSize(cellWidth, cellHeight),
            dstOffset = IntOffset(
                ((size.width - dstSize.width) / 2).toInt(),
                ((size.height - dstSize.height) / 2).toInt(),
            ),
            dstSize = dstSize,
        )
        // A missing or non-numeric "pressure" attribute counts as 0.0, so no tint is drawn.
        val stress = life.attributes["pressure"]?.toDoubleOrNull() ?: 0.0
        // Above 100, a translucent colour at 12% alpha is drawn over the whole canvas, on top of
        // the portrait.
        if (stress > 100.0) {
            drawRect(Color(0xFF4B0082).copy(alpha = 0.12f))
        }
    }
}
