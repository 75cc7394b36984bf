/*
 * Tracks which cells of a 10×10 grid a scratch gesture has crossed, in relative 0..1 coordinates.
 * Calls to add must follow touch order, because each call fills in the line from the previous
 * point.
 */
package de.brasatra.hdsky.ui.screens

import kotlin.math.hypot
import kotlin.ranges.coerceIn

/**
 * 记录刮除层上 10×10 网格中已被刮开的格子（坐标为 0~1 的相对位置）。
 */
class ScratchCoverage {
    private var previous: Pair<Float, Float>? = null
    private val covered = mutableSetOf<Int>()
    val reached: Boolean get() = covered.size >= 35 // 100 格中刮开 35 格即视为完成
    val count: Int get() = covered.size

    fun add(x: Float, y: Float) {
        // On the first call there is no previous point, so only the touch itself is sampled.
        val (px, py) = previous ?: (x to y)
        val distance = hypot(x - px, y - py)
        // 沿上一点到当前点插值采样，避免快速滑动时漏格
        val steps = (distance * 50).toInt().coerceIn(1, 100)
        for (i in 0..steps) {
            val sx = px + (x - px) * i / steps
            val sy = py + (y - py) * i / steps
            for (row in 0 until 10) for (col in 0 until 10) {
                val rx = (col + 0.5f) / 10f
                val ry = (row + 0.5f) / 10f
                // A cell counts once its centre lies within 0.16 of any sample. The set absorbs
                // repeats.
                if (hypot(rx - sx, ry - sy) <= 0.16f) covered += row * 10 + col
            }
        }
        previous = x to y
    }
}
