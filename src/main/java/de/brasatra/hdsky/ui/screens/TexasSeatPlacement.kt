/*
 * Holds a seat's fractional table position, side flag and row size.
 */
package de.brasatra.hdsky.ui.screens

data class TexasSeatPlacement(
    val x: Float,
    val y: Float,
    val side: Boolean = false,
    val rowCount: Int = 1,
)
