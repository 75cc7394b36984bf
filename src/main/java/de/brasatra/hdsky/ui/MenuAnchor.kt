/*
 * A menu anchor point; sanitized() runs each coordinate through safeFraction, giving it its own
 * default.
 */
package de.brasatra.hdsky.ui

data class MenuAnchor(
    val x: Float = 0f,
    val y: Float = .12f,
) {
    fun sanitized() = MenuAnchor(x.safeFraction(0f), y.safeFraction(.12f))
}
