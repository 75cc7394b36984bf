/*
 * Shows collectible silver coins over playback: while the overlay is enabled and playing, a
 * one-second tick adds counted watch time and spawns the next coin once that time reaches the next
 * schedule entry. Only one coin is on screen at a time; it falls in, bobs, counts down for a
 * minute of real time and then disappears. A tap hands a request to the caller's suspend onClaim,
 * and the result either removes the coin with a floating "+amount" burst, restores it for a retry,
 * or marks the shared daily quota as exhausted. All state is keyed to a watch session id, so
 * changing the playback session or item starts counting and scheduling afresh.
 */
package de.brasatra.hdsky.ui.screens

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private const val DROP_FADE_MS = 3000L
private const val DROP_TICK_MS = 1000L
private const val DROP_VISIBLE_MS = 60000L
private const val FALL_DURATION_MS = 1350
private const val FEEDBACK_DURATION_MS = 760

@Composable
fun EmbySilverDropOverlay(
    enabled: Boolean,
    isPlaying: Boolean,
    playbackSessionId: String,
    itemId: String,
    onClaim: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    onFailure: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A fresh hyphen-free id whenever playbackSessionId or itemId changes; the schedule, watch
    // time, drop and feedback state below are all keyed on it, so they reset together.
    val watchSessionId = remember(playbackSessionId, itemId) { UUID.randomUUID().toString().replace("-", "") }
    val schedule = remember(watchSessionId) { buildEmbySilverDropSchedule() }
    val scope = rememberCoroutineScope()
    val haptics = LocalView.current
    val context = LocalContext.current
    val quota = remember(context) { EmbySilverDropQuota(context.applicationContext) }
    var watchMs by remember(watchSessionId) { mutableLongStateOf(0L) }
    var nextIndex by remember(watchSessionId) { mutableStateOf(0) }
    var drop by remember(watchSessionId) { mutableStateOf<ActiveSilverDrop?>(null) }
    var remainingMs by remember(watchSessionId) { mutableLongStateOf(DROP_VISIBLE_MS) }
    var feedback by remember(watchSessionId) { mutableStateOf<SilverDropFeedback?>(null) }
    // Keyed on the drop id, so each new coin gets fresh animations; copying a drop with claiming =
    // true keeps its id and leaves the running animations untouched.
    val fall = remember(drop?.id) { Animatable(0f) }
    val glow = remember(drop?.id) { Animatable(0f) }
    val feedbackProgress = remember(feedback?.id) { Animatable(0f) }

    // Restarted when enabled or isPlaying changes; watchMs survives because it is remembered per
    // session, so pausing stops counting without resetting it. The delay comes first, so the first
    // second is counted one tick after playback starts.
    LaunchedEffect(enabled, isPlaying, watchSessionId) {
        if (enabled && isPlaying) {
            while (isActive) {
                delay(DROP_TICK_MS)
                // Once the quota is exhausted, any coin is removed and watch time stops advancing.
                if (quota.exhausted()) {
                    drop = null
                    continue
                }
                // Counted watch time is capped at three hours.
                watchMs = (watchMs + DROP_TICK_MS).coerceAtMost(10_800_000L)
                val currentDrop = drop
                // nextIndex advances only while no coin is shown, so if a coin is still visible
                // when the next threshold passes, the next coin appears on the first tick after
                // this one is gone.
                if (currentDrop == null && nextIndex < schedule.size && watchMs >= schedule[nextIndex]) {
                    val index = nextIndex++
                    val (x, y) = silverDropPosition(index)
                    // Reset before the new drop is shown so the fade calculation does not pick up
                    // the previous coin's leftover 0, which would make the new coin render fully
                    // transparent.
                    remainingMs = DROP_VISIBLE_MS
                    drop = ActiveSilverDrop(
                        id = UUID.randomUUID().toString(),
                        index = index,
                        xFraction = x,
                        targetYFraction = y,
                        expiresAtElapsedMs = SystemClock.elapsedRealtime() + DROP_VISIBLE_MS,
                    )
                }
            }
        }
    }

    // Disabling also stops the tick loop, because that effect restarts and its enabled check
    // fails.
    LaunchedEffect(enabled) { if (!enabled) { drop = null; feedback = null } }

    LaunchedEffect(drop?.id) {
        if (drop == null) return@LaunchedEffect
        fall.snapTo(0f); glow.snapTo(0f)
        // The fall runs in a child coroutine so the glow can start at the same time; the glow
        // repeats forever and stops only when the effect is cancelled by a change of drop id.
        launch { fall.animateTo(1f, tween(FALL_DURATION_MS, easing = FastOutSlowInEasing)) }
        glow.animateTo(1f, infiniteRepeatable(tween(1150), RepeatMode.Reverse))
    }

    // Polls every 250 ms to drive the countdown ring and fade, and clears the drop only if it is
    // still this same coin.
    LaunchedEffect(drop?.id) {
        val current = drop ?: return@LaunchedEffect
        while (isActive) {
            val newRemaining = current.expiresAtElapsedMs - SystemClock.elapsedRealtime()
            remainingMs = newRemaining.coerceAtLeast(0L)
            if (newRemaining <= 0L) {
                if (drop?.id == current.id) drop = null
                break
            }
            delay(250L)
        }
    }

    LaunchedEffect(feedback?.id) {
        val current = feedback ?: return@LaunchedEffect
        feedbackProgress.snapTo(0f)
        feedbackProgress.animateTo(1f, tween(FEEDBACK_DURATION_MS))
        // Clears the feedback only if no newer feedback has replaced it during the 760 ms
        // animation.
        if (feedback?.id == current.id) feedback = null
    }

    fun claim(current: ActiveSilverDrop) {
        // Guards against repeated taps while a request is in flight, in addition to the disabled
        // clickable.
        if (current.claiming) return
        if (quota.exhausted()) { drop = null; onFailure("今日已满额"); return }
        haptics.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        drop = current.copy(claiming = true)
        scope.launch {
            // Any exception from onClaim becomes a null result and is handled as a failure below.
            val outcome = runCatching { onClaim(EmbySilverDropClaimRequest(current.id, watchSessionId, current.index, itemId)) }
            val result = outcome.getOrNull()
            // A daily-limit result marks the quota but does not return early, so a result that is
            // also a positive claim still shows its feedback.
            if (result?.dailyLimitReached == true) { quota.markExhausted(); onFailure("今日已满额") }
            if (result == null) {
                // Restores the coin as tappable so the user can retry, but only if it has not
                // expired or been replaced in the meantime; the exception message is shown when it
                // is not blank, otherwise a generic retry message.
                if (drop?.id == current.id) drop = current.copy(claiming = false)
                onFailure(outcome.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "银元领取失败，请重试")
            } else if (result.claimed && result.amount > 0L) {
                drop = null
                feedback = SilverDropFeedback(current.id, result.amount, current.xFraction, current.targetYFraction)
            } else drop = null
        }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Below 600 dp of width the coin is 44 dp inside a 64 dp tap target; otherwise it is 54 dp
        // inside 74 dp.
        val compact = maxWidth < 600.dp
        val size = if (compact) 44.dp else 54.dp
        val tapSize = if (compact) 64.dp else 74.dp
        drop?.let { current ->
            val fallValue = fall.value
            // sin(fall·π) is 0 at the start and end of the fall and peaks at mid-fall, giving a
            // sideways drift of up to 0.025 of the width.
            val xWiggle = sin(fallValue * PI).toFloat() * 0.025f
            val x = (current.xFraction + xWiggle).coerceIn(0.10f, 0.90f)
            // Starts 0.08 above the top edge and lands on targetYFraction; for a target of 0.4,
            // fall 0.5 gives 0.5 × 0.48 − 0.08 = 0.16.
            val targetY = fallValue * (current.targetYFraction + 0.08f) - 0.08f
            // Maps the glow from 0..1 to −1..1, which drives a ±4 dp bob and a ±0.04 scale pulse.
            val floating = glow.value * 2f - 1f
            // Rises from 0 to 1 over the last seconds before the drop expires.
            val fade = ((DROP_FADE_MS - remainingMs).toFloat() / DROP_FADE_MS).coerceIn(0f, 1f)
            // Subtracting half the tap size centres the tap box on the fractional position.
            val tapModifier = Modifier.offset(maxWidth * x - tapSize / 2, maxHeight * targetY - tapSize / 2 + 4.dp * floating)
                .size(tapSize).graphicsLayer {
                    val scale = (if (current.claiming) 0.92f else 1f) + 0.04f * floating
                    scaleX = scale
                    // With 1500 ms left, fade is (3000 − 1500) / 3000 = 0.5, so alpha is 0.5.
                    scaleY = scale; alpha = 1f - fade
                }.shadow(elevation = 10.dp, shape = CircleShape).semantics {
                    contentDescription = "银元钱币"; role = Role.Button
                }.clickable(enabled = !current.claiming, role = Role.Button) {
                    claim(current)
                }
            Box(tapModifier, contentAlignment = Alignment.Center) {
                // The ring sweeps in proportion to the time left; 30000 ms left gives 0.5, a half
                // circle.
                SilverCoinGlyph(Modifier.size(size), (remainingMs.toFloat() / DROP_VISIBLE_MS).coerceIn(0f, 1f))
            }
        }
        feedback?.let { current ->
            val value = feedbackProgress.value
            // The burst starts 0.10 of the height above the coin's landing point and drifts a
            // further 0.04 up as progress goes from 0 to 1.
            val y = current.yFraction - 0.10f - value * 0.04f
            // −70 dp centres the 140 dp feedback box horizontally on the coin's x.
            SilverDropFeedback("+${formatNumber(current.amount)} 银元", value, Modifier.offset(maxWidth * current.xFraction - 70.dp, maxHeight * y - 20.dp))
        }
    }
}

private fun silverDropPosition(index: Int): Pair<Float, Float> {
    // A seed derived only from the index, so a given schedule index always lands at the same
    // place; x falls in 0.16..0.84 and y in 0.24..0.58.
    val random = Random(index * 7919 + 31)
    return (0.16f + random.nextFloat() * 0.68f) to (0.24f + random.nextFloat() * 0.34f)
}

@Composable
private fun SilverCoinGlyph(modifier: Modifier, remainingFraction: Float) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The radius is 0.39 of the shorter side; the gradient centre is set toward the upper
            // left for a lit-metal look.
            val radius = size.minDimension * 0.39f
            val center = Offset(size.width / 2f, size.height / 2f)
            drawCircle(Brush.radialGradient(listOf(Color(0xFFF5FAFF), Color(0xFFB7C9D7), Color(0xFF718696)), center = Offset(size.minDimension * 0.34f, size.minDimension * 0.25f), radius = size.minDimension * 0.72f), radius, center)
            drawCircle(Color(0xFF526A7C), radius, style = Stroke(size.minDimension * 0.045f))
            val inset = size.minDimension * 0.08f
            drawCircle(Color(0xFFDCE8F0), radius * 0.78f, style = Stroke(size.minDimension * 0.035f))
            // Starts at the top (−90°) and sweeps clockwise 360° × remainingFraction, inset 8%
            // from each edge.
            drawArc(Color(0xFFF2FBFF), -90f, 360f * remainingFraction, false, Offset(inset, inset), Size(size.minDimension - inset * 2f, size.minDimension - inset * 2f), style = Stroke(size.minDimension * 0.035f, cap = StrokeCap.Round))
            val s = size.minDimension * 0.12f
            // Two short white strokes draw specular highlights, the upper one brighter and longer
            // than the lower one.
            drawLine(Color.White.copy(alpha = 0.85f), Offset(size.minDimension * 0.26f, size.minDimension * 0.18f), Offset(size.minDimension * 0.26f + s, size.minDimension * 0.18f - s * 0.25f), size.minDimension * 0.035f, cap = StrokeCap.Round)
            drawLine(Color.White.copy(alpha = 0.55f), Offset(size.minDimension * 0.76f, size.minDimension * 0.72f), Offset(size.minDimension * 0.76f + s * 0.7f, size.minDimension * 0.72f + s * 0.2f), size.minDimension * 0.025f, cap = StrokeCap.Round)
        }
        Text("银", color = Color(0xFF2D475A), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun SilverDropFeedback(text: String, progress: Float, modifier: Modifier) {
    // The whole burst fades out linearly as progress reaches 1.
    Box(modifier.size(140.dp).alpha(1f - progress), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(94.dp)) {
            // Six rays 60° apart move outward from 0.26 to 0.44 of the canvas's shorter side; each
            // ray is a fixed 8 px long.
            val outer = size.minDimension * (0.26f + 0.18f * progress)
            repeat(6) { index ->
                val angle = PI / 3.0 * index
                val start = Offset(size.width / 2f + cos(angle).toFloat() * outer, size.height / 2f + sin(angle).toFloat() * outer)
                val end = Offset(size.width / 2f + cos(angle).toFloat() * (outer + 8f), size.height / 2f + sin(angle).toFloat() * (outer + 8f))
                drawLine(Color(0xFFDCE8F0).copy(alpha = 1f - progress), start, end, strokeWidth = 2.5f, cap = StrokeCap.Round)
            }
        }
        Surface(Modifier.align(Alignment.Center), shape = RoundedCornerShape(999.dp), color = Color(0xE61A2A3A), shadowElevation = 4.dp) {
            // The label rises up to 18 dp while the pill stays centred.
            Text(text, Modifier.offset(y = (-progress * 18).dp), color = HDSkyText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
