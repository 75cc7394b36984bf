/*
 * Places a floating menu next to a handle: it opens below or above, and its size and x position
 * are clamped to the screen.
 */
package de.brasatra.hdsky.ui

/**
 * NaN or infinite input returns fallback; any other value is clamped to 0..1.
 */
internal fun Float.safeFraction(fallback: Float): Float =
    if (isNaN() || isInfinite()) fallback else coerceIn(0f, 1f)

fun floatingMenuPlacement(
    screenWidth: Float,
    screenHeight: Float,
    handleX: Float,
    handleY: Float,
    handleWidth: Float,
    menuWidth: Float,
    menuHeight: Float,
    margin: Float
): MenuPlacement {
    val spaceBelow = (screenHeight - handleY - handleWidth - margin).coerceAtLeast(0f)
    val spaceAbove = (handleY - margin).coerceAtLeast(0f)
    // For example, screen height 1000, handleY 800, handleWidth 50 and margin 10 leave 140 below
    // and 790 above, so a menu 300 high opens above at y 490.
    val openBelow = spaceBelow >= menuHeight || spaceBelow >= spaceAbove
    val availableHeight = if (openBelow) spaceBelow else spaceAbove
    val height = menuHeight.coerceAtMost(availableHeight).coerceAtLeast(0f)
    val width = menuWidth.coerceAtMost(screenWidth).coerceAtLeast(0f)
    return MenuPlacement(
        x = handleX.coerceIn(0f, (screenWidth - width).coerceAtLeast(0f)),
        y = if (openBelow) handleY + handleWidth + margin else handleY - margin - height,
        width = width,
        height = height
    )
}
