package de.brasatra.hdsky.ui.screens

import kotlin.math.roundToLong

// Rounds to the nearest multiple of step (or whole value when step is not positive), clamped to the range.
fun snapPlayerAdjustment(value: Float, step: Long, minimum: Long, maximum: Long): Long {
    if (step <= 0L) return value.roundToLong().coerceIn(minimum, maximum)
    // For example, value 137 with step 50 gives 2.74, which rounds to 3, so 150 before clamping.
    return ((value / step).roundToLong() * step).coerceIn(minimum, maximum)
}

fun signedMilliseconds(value: Long): String = if (value > 0L) "+$value ms" else "$value ms"
