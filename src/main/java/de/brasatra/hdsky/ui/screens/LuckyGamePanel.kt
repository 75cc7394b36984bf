/*
 * Renders a lucky-wheel game screen: a drawn wheel of prizes beside or above controls for choosing
 * a spin count and starting a spin. LuckyPanel reads the wheel data from PortalUiState, keeps the
 * chosen count per account in shared preferences, and owns one rotation Animatable that LuckyWheel
 * draws with. While state.busy is true the wheel turns continuously through spinWhileWaiting. When
 * a result with an unseen requestKey arrives, the wheel eases to the winning segment and records
 * that key so the same result is not replayed. LuckyWheel paints segments and text on a rotated
 * Canvas, using wheelLabel and fittedLabelSize to reformat and fit each label.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.LuckyPrize
import de.brasatra.hdsky.model.LuckySpinResult
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.wheelStop
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.formatNumber
import kotlin.coroutines.coroutineContext
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.isActive

@Composable
fun LuckyPanel(
    state: PortalUiState,
    onAction: (String, Long, Long) -> Unit,
    freeSpinPrefill: Int?,
    onConsumeFreeSpinPrefill: () -> Unit,
) {
    val lucky = state.lucky
    val context = LocalContext.current
    // Keyed on the context, so the preferences object is looked up once per context rather than on
    // every recomposition.
    val preferences = remember(context) {
        context.getSharedPreferences("lucky_wheel", Context.MODE_PRIVATE)
    }
    val account = state.account
    // Null when no account is loaded; the count is then neither read from nor written to
    // preferences, and savedCount falls back to 1.
    val accountKey = account?.let { "count_${it.accountId}_${it.hdskyUid}" }
    fun savedCount(): Int {
        val key = accountKey ?: return 1
        return preferences.getInt(key, 1)
    }
    // Keyed by accountKey, so switching accounts resets the field to that account's stored count,
    // while the text survives configuration changes.
    var count by rememberSaveable(accountKey) {
        mutableStateOf(savedCount().toString())
    }
    // Runs when a prefill arrives or maxSpins changes. A positive prefill wins, and zero or
    // negative falls back to the saved count. Either is clamped into 1..max(maxSpins, 1), so a
    // prefill of 15 with maxSpins 10 gives "10". The prefill is then consumed so it is not applied
    // again, and it is not written to preferences.
    LaunchedEffect(freeSpinPrefill, lucky?.maxSpins) {
        lucky ?: return@LaunchedEffect
        val prefill = freeSpinPrefill ?: return@LaunchedEffect
        count = (prefill.takeIf { it > 0 } ?: savedCount())
            .coerceIn(1, lucky.maxSpins.coerceAtLeast(1)).toString()
        onConsumeFreeSpinPrefill()
    }
    // Degrees, never wrapped: the value keeps growing across spins, and each target is computed
    // from the current value.
    val rotation = remember { Animatable(0f) }
    // Holds the requestKey of the last result already animated. It starts empty, so any non-blank
    // key counts as new.
    var animatedRequestKey by remember { mutableStateOf("") }

    val prizes = lucky?.prizes.orEmpty()
    val lastResult = lucky?.lastResult
    val lastRequestKey = lastResult?.requestKey.orEmpty()
    // Joins index, key and label with a NUL separator, so the effect below restarts when the prize
    // contents change, not only when the list reference does.
    val prizeSignature = prizes.joinToString("\u0000") { prize ->
        "${prize.index}:${prize.key}:${prize.label}"
    }
    // Any change of the three keys cancels the running coroutine. That cancellation is what ends
    // the spinWhileWaiting loop once busy turns false.
    LaunchedEffect(state.busy, lastRequestKey, prizeSignature) {
        if (state.busy) {
            spinWhileWaiting(rotation)
            return@LaunchedEffect
        }
        if (lastResult == null || lastRequestKey.isBlank() || lastRequestKey == animatedRequestKey) {
            return@LaunchedEffect
        }
        val stop = lastResult.wheelStop() ?: return@LaunchedEffect
        // If the stop's key matches no prize, the wheel stays where it is and the key is not
        // recorded.
        val targetIndex = prizes.indexOfFirst { it.key == stop.key }.takeIf { it >= 0 }
            ?: return@LaunchedEffect
        val target = luckyWheelTargetRotation(
            rotation.value,
            targetIndex,
            prizes.size,
        )
        rotation.animateTo(
            targetValue = target,
            animationSpec = tween(
                durationMillis = 2_450,
                easing = CubicBezierEasing(0.12f, 0.72f, 0.16f, 1f),
            ),
        )
        // Reached only after animateTo completes. If busy turns true mid-animation, the
        // cancellation skips this line, and the same result can animate again later.
        animatedRequestKey = lastRequestKey
    }

    if (lucky == null) {
        SectionCard {
            Text("加载欢乐大转盘中。", color = HDSkyMuted)
        }
        return
    }

    // Keeps digits only and at most two of them, so the field holds 0..99. The text is shown
    // unclamped, but the stored value is clamped into 1..maxSpins. For example, "123a" becomes
    // "12", and with maxSpins 5 the field shows 12 while 5 is saved. Empty input saves 1.
    fun commitCount(value: String) {
        val filtered = value.filter { it.isDigit() }.take(2)
        count = filtered
        val parsed = filtered.toIntOrNull()?.coerceIn(1, lucky.maxSpins.coerceAtLeast(1))?.toString() ?: filtered
        val key = accountKey ?: return
        preferences.edit().putInt(key, parsed.toIntOrNull() ?: 1).apply()
    }

    @Composable
    fun Controls() {
        Text(
            "免费次数 ${lucky.freeSpins} · 每抽 ${formatNumber(lucky.costPerSpin)} 银元",
            color = HDSkyGold,
        )
        OutlinedTextField(
            value = count,
            onValueChange = ::commitCount,
            label = {
                Text(if (lucky.freeSpins > 0) "银元不足时减少抽奖次数" else "抽奖次数")
            },
            suffix = { Text("抽") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        val n = count.toIntOrNull()
        // The button stays disabled for an empty field or a count outside 1..maxSpins, so with
        // maxSpins 0 it is never enabled.
        val canSpin = !state.busy && n != null && n in 1..lucky.maxSpins
        Button(
            onClick = {
                val spins = count.toIntOrNull() ?: return@Button
                onAction("spinLucky", spins.toLong(), 0L)
            },
            enabled = canSpin,
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("开始转动") }

        // Shows the featured stop, or the last stop when there is no featured one.
        lastResult?.let { result ->
            val stop = result.featured ?: result.stops.lastOrNull()
            Text(
                "本次结果：${result.spinCount} 抽 · +${formatNumber(result.silverGain)} 银元",
                color = HDSkyGold,
                fontWeight = FontWeight.Bold,
            )
            stop?.let {
                Text("${it.icon} ${it.label}", color = HDSkyCyan)
            }
        }
        GameHistoryPanel(lucky.recent)
        Text("奖项与说明", color = HDSkyCyan, fontWeight = FontWeight.Bold)
        prizes.forEach { prize ->
            Text("${prize.icon} ${prize.label} · ${prize.description}", color = HDSkyMuted)
        }
    }

    @Composable
    fun Wheel() {
        // In the wide layout the wheel gets a fixed 390dp width; the narrow layout below caps it
        // at 390dp instead.
        SectionCard(Modifier.width(390.dp)) {
            LuckyWheel(prizes, rotation.value, state.busy, lastResult)
        }
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At 740dp or wider, the wheel and controls sit side by side; narrower screens stack them.
        if (maxWidth >= 740.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Wheel()
                SectionCard(Modifier.weight(1f)) { Controls() }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionCard(Modifier.widthIn(max = 390.dp).fillMaxWidth()) {
                    LuckyWheel(prizes, rotation.value, state.busy, lastResult)
                }
                SectionCard { Controls() }
            }
        }
    }
}

// Turns the wheel at a constant speed, frame by frame, until the coroutine is cancelled.
private suspend fun spinWhileWaiting(rotation: Animatable<Float, AnimationVector1D>) {
    // Zero marks the first frame, which only records a timestamp, so the first step never measures
    // from time zero.
    var lastFrameTime = 0L
    while (coroutineContext.isActive) {
        val now = withFrameNanos { it }
        if (lastFrameTime != 0L) {
            // The elapsed time is clamped to 0..50ms, so a stalled frame cannot jump the wheel. At
            // 540 degrees per second, a 16ms frame adds 8.64 degrees.
            val seconds = (now - lastFrameTime).coerceIn(0L, 50_000_000L) / 1_000_000_000f
            // snapTo moves the value without an animation, so the later animateTo toward the prize
            // starts from wherever this loop left it.
            rotation.snapTo(rotation.value + seconds * 540f)
        }
        lastFrameTime = now
    }
}

@Composable
private fun LuckyWheel(
    prizes: List<LuckyPrize>,
    rotation: Float,
    spinning: Boolean,
    result: LuckySpinResult?,
) {
    val cyan = HDSkyCyan
    val gold = HDSkyGold
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF07131F)),
        contentAlignment = Alignment.Center,
    ) {
        // The whole canvas rotates through graphicsLayer, so segments and labels turn together,
        // while the pointer and hub texts drawn outside it stay fixed.
        Canvas(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .padding(18.dp)
                .graphicsLayer { rotationZ = rotation },
        ) {
            val center = Offset(size.width / 2f, size.height / 2f)
            // The radius is 45% of the smaller side, which leaves room inside the padded canvas
            // for the gold rim stroke.
            val radius = size.minDimension * 0.45f
            val arcSize = Size(radius * 2f, radius * 2f)
            val arcTopLeft = Offset(center.x - radius, center.y - radius)
            val sweep = luckyWheelSegmentStep(prizes.size)
            // The winning segment is highlighted only when not spinning, so the previous result
            // does not stay lit during a new spin.
            val selectedKey = result?.takeIf { !spinning }?.wheelStop()?.key
            prizes.forEachIndexed { index, prize ->
                val start = luckyWheelSegmentCenterAngle(index, prizes.size) - sweep / 2f
                drawArc(
                    color = when {
                        prize.key == selectedKey -> Color(0xFF2A7184)
                        index % 2 == 0 -> Color(0xFF12364B)
                        else -> Color(0xFF0B273B)
                    },
                    startAngle = start,
                    sweepAngle = sweep,
                    useCenter = true,
                    topLeft = arcTopLeft,
                    size = arcSize,
                )
            }
            drawCircle(gold, radius = radius, center = center, style = Stroke(width = 4f))
            // The dark hub covers the centre where all segment arcs meet.
            drawCircle(Color(0xFF07131F), radius = radius * 0.23f, center = center)
            drawCircle(cyan, radius = radius * 0.23f, center = center, style = Stroke(width = 2f))

            val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                textAlign = Paint.Align.CENTER
                textSize = radius * 0.16f
                typeface = Typeface.DEFAULT_BOLD
            }
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.rgb(188, 211, 220)
                textAlign = Paint.Align.CENTER
                textSize = radius * 0.075f
                typeface = Typeface.DEFAULT_BOLD
            }
            // Icons and labels sit at 68% of the radius, along each segment's centre angle.
            prizes.forEachIndexed { index, prize ->
                val angle = Math.toRadians(luckyWheelSegmentCenterAngle(index, prizes.size).toDouble())
                val labelRadius = radius * 0.68f
                val x = center.x + cos(angle).toFloat() * labelRadius
                val y = center.y + sin(angle).toFloat() * labelRadius
                val label = wheelLabel(prize)
                // The chord across the segment at the label radius gives the usable text width.
                // For a 45-degree sweep and labelRadius 100, it is 2·100·sin(22.5°) ≈ 76.5.
                val slotWidth = 2f * labelRadius * sin(
                    Math.toRadians((sweep / 2f).toDouble()),
                ).toFloat()
                // The size is recomputed per prize, because labelPaint is shared and would
                // otherwise carry the previous prize's shrunken size.
                labelPaint.textSize = fittedLabelSize(
                    paint = labelPaint,
                    label = label,
                    maxWidth = slotWidth * 0.9f,
                    maxSize = radius * 0.075f,
                )
                // The icon is drawn just above the label point and the label below it, both
                // horizontally centred by Align.CENTER.
                drawContext.canvas.nativeCanvas.drawText(prize.icon, x, y - radius * 0.015f, iconPaint)
                drawContext.canvas.nativeCanvas.drawText(label, x, y + radius * 0.13f, labelPaint)
            }
        }

        // The pointer lies outside the rotated canvas, so it marks the top of the wheel as the
        // reference point.
        Text(
            "▼",
            color = HDSkyGold,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 7.dp),
        )
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("H", color = HDSkyCyan, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                if (spinning) "开奖中" else "HDSky",
                color = HDSkyMuted,
                fontSize = 10.sp,
            )
        }
        // Unlike the segment highlight, this caption shows the result's stop even while spinning.
        if (result != null) {
            val stop = result.wheelStop()
            if (stop != null) {
                Text(
                    "${stop.icon} ${stop.label}",
                    color = HDSkyGold,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 9.dp),
                )
            }
        }
    }
}

/**
 * Takes the text after "银元 ×", drops commas and reformats it with formatNumber. A label without
 * that marker, or with a non-numeric amount, is returned unchanged. For example, "银元 × 1,000" is
 * parsed as 1000 and reformatted.
 */
private fun wheelLabel(prize: LuckyPrize): String {
    val silver = prize.label.substringAfter("银元 ×", "").replace(",", "").trim().toLongOrNull()
    return if (silver != null) "银元 × ${formatNumber(silver)}" else prize.label
}

/**
 * Measures the label at maxSize and scales the size linearly down to fit. For a width of 120,
 * maxWidth 90 and maxSize 20, it returns 15. A zero width returns maxSize. The paint is left at
 * maxSize, so callers assign the returned value themselves.
 */
private fun fittedLabelSize(
    paint: Paint,
    label: String,
    maxWidth: Float,
    maxSize: Float,
): Float {
    paint.textSize = maxSize
    val width = paint.measureText(label)
    return if (width <= maxWidth || width <= 0f) maxSize else maxSize * maxWidth / width
}
