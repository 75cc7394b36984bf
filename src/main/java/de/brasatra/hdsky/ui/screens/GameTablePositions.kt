/*
 * Computes seat coordinates as fractions of the table area, where, going by the names, 0.82 is the
 * bottom row and 0.18 the top. tableSeatPositions picks a layout from the game kind and player
 * count. Zhajinhua and Showhand use two aligned rows up to eight players and a fixed ten-slot ring
 * above that. Tenhalf uses hand-placed tables for each count, other kinds an ellipse. The returned
 * list follows seat order, and fixed tables cap it at ten entries, so its size can be smaller than
 * count.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Branch order matters: the aligned-row check runs before the count >= 7 check. So Zhajinhua with
 * 7 or 8 players still gets rows, and only 9 or more reach the ten-slot ring.
 */
internal fun tableSeatPositions(kind: GameKind, count: Int): List<Pair<Float, Float>> {
    if (count <= 0) return emptyList()
    if ((kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) && count <= 8) {
        return alignedRowPositions(count)
    }
    if (count >= 7) {
        if (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) {
            return zhajinhuaTenSeatPositions(count)
        }
        if (kind == GameKind.TENHALF) {
            return tenhalfTenSeatPositions(count)
        }
    }
    if (kind == GameKind.TENHALF) return tenhalfSeatPositions(count)
    // Seats are spread evenly around an ellipse, angles in degrees.
    val angles =
        if (kind == GameKind.TENHALF) {
            (1..count).map { index ->
                normalizeAngle(270.0 + 360.0 * index / (count + 1))
            }.sortedWith(compareBy<Double> { angleDistance(it, 90.0) }.thenBy { it })
        } else {
            (0 until count).map { index ->
                normalizeAngle(90.0 + 360.0 * index / count)
            }
        }
    // The ellipse is centred at 0.5 with radii of 0.4 across and 0.36 down. For four Lucky seats,
    // the angles 90, 180, 270 and 0 give about (0.5,0.86), (0.1,0.5), (0.5,0.14) and (0.9,0.5).
    return angles.map { angle ->
        val radians = angle * Math.PI / 180.0
        val x = (0.5 + cos(radians) * 0.4).toFloat()
        var y = (0.5 + sin(radians) * 0.36).toFloat()
        if (kind == GameKind.ZHAJINHUA && y > 0.80f) {
            y -= 0.02f
        } else if (kind == GameKind.ZHAJINHUA && y < 0.5f) {
            y -= 0.035f
        }
        x to y
    }
}

/**
 * The slots run right along the bottom, up the right side, back across the top, down the left, and
 * end at bottom-left 0.13. With nine players, that last slot is the one dropped.
 */
private fun zhajinhuaTenSeatPositions(count: Int): List<Pair<Float, Float>> {
    val bottom = 0.82f
    val top = 0.18f
    return listOf(
        0.36f to bottom,
        0.64f to bottom,
        0.87f to bottom,
        0.95f to 0.50f,
        0.87f to top,
        0.64f to top,
        0.36f to top,
        0.13f to top,
        0.05f to 0.50f,
        0.13f to bottom
    ).take(count.coerceAtMost(10))
}

/**
 * When dense, fewer than six players lift the dealer to 0.14. With eight or nine, it moves to x
 * 0.38, the gap left in those layouts' top rows (0.14, 0.62, 0.86). Counts above ten are treated
 * as ten.
 */
internal fun tenhalfDealerPosition(dense: Boolean = false, playerCount: Int = 0): Pair<Float, Float> =
    if (!dense) {
        0.50f to 0.18f
    } else if (playerCount < 6) {
        0.50f to 0.14f
    } else {
        when (playerCount.coerceAtMost(10)) {
            8,
            9 -> 0.38f to 0.18f
            else -> 0.50f to 0.18f
        }
    }

/**
 * Side seats sit at 0.61, below centre. Each top row leaves a gap near the top dealer spot chosen
 * by tenhalfDealerPosition.
 */
private fun tenhalfTenSeatPositions(count: Int): List<Pair<Float, Float>> {
    val bottom = 0.82f
    val side = 0.61f
    val top = 0.18f
    return when (count.coerceAtMost(10)) {
        6 -> listOf(
            0.30f to bottom,
            0.70f to bottom,
            0.92f to side,
            0.75f to top,
            0.25f to top,
            0.08f to side
        )
        7 -> listOf(
            0.22f to bottom,
            0.50f to bottom,
            0.78f to bottom,
            0.92f to side,
            0.75f to top,
            0.25f to top,
            0.08f to side
        )
        8 -> listOf(
            0.22f to bottom,
            0.50f to bottom,
            0.78f to bottom,
            0.92f to side,
            0.86f to top,
            0.62f to top,
            0.14f to top,
            0.08f to side
        )
        9 -> listOf(
            0.14f to bottom,
            0.38f to bottom,
            0.62f to bottom,
            0.86f to bottom,
            0.92f to side,
            0.86f to top,
            0.62f to top,
            0.14f to top,
            0.08f to side
        )
        else -> listOf(
            0.10f to bottom,
            0.30f to bottom,
            0.70f to bottom,
            0.90f to bottom,
            0.92f to side,
            0.90f to top,
            0.70f to top,
            0.30f to top,
            0.10f to top,
            0.08f to side
        )
    }
}

/**
 * Small tables fill the bottom and sides first. Five players add upper-side seats at 0.38, and six
 * reuse the dense six-seat table.
 */
private fun tenhalfSeatPositions(count: Int): List<Pair<Float, Float>> {
    val bottom = 0.82f
    val side = 0.61f
    val upperSide = 0.38f
    return when (count.coerceAtMost(10)) {
        1 -> listOf(0.50f to bottom)
        2 -> listOf(0.30f to bottom, 0.70f to bottom)
        3 -> listOf(0.08f to side, 0.50f to bottom, 0.92f to side)
        4 -> listOf(0.08f to side, 0.92f to side, 0.30f to bottom, 0.70f to bottom)
        5 -> listOf(
            0.08f to upperSide,
            0.92f to upperSide,
            0.08f to side,
            0.92f to side,
            0.50f to bottom
        )
        6 -> tenhalfTenSeatPositions(6)
        else -> tenhalfTenSeatPositions(count)
    }
}

/**
 * Gives the shorter arc between two angles; for example, 350 and 10 give 20, not 340.
 */
private fun angleDistance(left: Double, right: Double): Double {
    val delta = abs(left - right) % 360.0
    return min(delta, 360.0 - delta)
}

/**
 * Adding 360 before the second modulo maps negative inputs into the range 0 to 360; for example,
 * -30 becomes 330.
 */
private fun normalizeAngle(value: Double): Double = ((value % 360.0) + 360.0) % 360.0

internal fun alignedRowPositions(count: Int): List<Pair<Float, Float>> {
    if (count <= 0) return emptyList()
    // The bottom row takes the extra seat when the count is odd. For five seats, the bottom x
    // values 0.25, 0.5 and 0.75 become 0.5, 0.25, 0.75 after sorting, and the top row holds about
    // 0.33 and 0.67.
    val bottomCount = (count + 1) / 2
    val topCount = count / 2
    // Bottom row is ordered from the centre outwards.
    val bottom = (0 until bottomCount).map { index ->
        ((index + 1f) / (bottomCount + 1f)) to 0.82f
    }.sortedBy { abs(it.first - 0.5f) }
    val top = (0 until topCount).map { index ->
        ((index + 1f) / (topCount + 1f)) to 0.18f
    }
    return bottom + top
}
