/*
 * Four floats: the mouth's left and right bounds and its upper and lower control-point heights.
 */
package de.brasatra.hdsky.ui

data class MascotMouthGeometry(
    val left: Float,
    val right: Float,
    val upperControlY: Float,
    val lowerControlY: Float,
)
