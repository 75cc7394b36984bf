/*
 * A menu's x and y position together with its width and height.
 */
package de.brasatra.hdsky.ui

data class MenuPlacement(val x: Float, val y: Float, val width: Float, val height: Float)
